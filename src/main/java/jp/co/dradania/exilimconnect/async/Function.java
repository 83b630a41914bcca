package jp.co.dradania.exilimconnect.async;

/**
 * 関数を格納します。 <br>
 * 
 */
public final class Function {
    /**
     * インスタンス化を禁止します。
     * <p>
     */
    private Function() {
        
    }
    /**
     * IFunction
     * <p>
     */
    public interface IFunc {
    }

    /**
     * IAction
     * <p>
     */
    public interface IAction {
    }

    
    /**
     * 引数がなく、値を返す関数
     * 
     * @param <R> 戻り値の型
     */
    public interface Func<R> extends IFunc {
        /**
     * <p>
         * processing
         *          
         * @return <R> 
         */
        R call();
    }

    /**
     * 1つの引数を持ち、値を返す関数
     * 
     * @param <T> 引数の型
     * @param <R> 戻り値の型
     */
    public interface Func1<T, R> extends IFunc {
        /**
         * processing
         * 
         * @param param
         *            T
         * @return R
         */
        R call(T param);
    }
    /**
     * 2つの引数を持ち、値を返す関数
     * 
     * @param <T1> 引数の型
     * @param <T2> 引数の型
     * @param <R> 戻り値の型
     */
    public interface Func2<T1, T2, R> extends IFunc {
        /**
     * <p>
         * processing
         *
         * @param param first
         * @param data second
         * @return <R> 
         */
        R call(T1 param, T2 data);
    }
    /**
     * 3つの引数を持ち、値を返す関数 
     * 
     * @param <T1> T1
     * @param <T2> T2
     * @param <T3> T3
     * @param <R> R
     */
    public interface Func3<T1, T2, T3, R> extends IFunc {
        /**
     * <p>
     *    三個の変数をもつ
         * @param param first
         * @param param1 second
         * @param param2 third
     * @return <R>
     */
        R call(T1 param, T2 param1, T3 param2);
    }

    /**
     * 4つの引数を持ち、値を返す関数
     * 
     * @param <T1> T1
     * @param <T2> T2
     * @param <T3> T3
     * @param <T4> T4
     * @param <R> R
     */
    public interface Func4<T1, T2, T3, T4, R> extends IFunc {
        /**
     * <p>
     *     four parameters
         * 
         * @param param first
         * @param param1 second
         * @param param2 third
         * @param param3 fourth
     * @return <R>
     */
        R call(T1 param, T2 param1, T3 param2, T4 param3);
    }
    
    /**
     * 5つの引数を持ち、値を返す関数
     * 
     * @param <T1> T1
     * @param <T2> T2
     * @param <T3> T3
     * @param <T4> T4
     * @param <T5> T5
     * @param <R> R
     */
    public interface Func5<T1, T2, T3, T4, T5, R> extends IFunc {
        /**
     * <p>
     *     five parameters
         * 
         * @param param first
         * @param param1 second
         * @param param2 third
         * @param param3 fourth
         * @param param4 fifth
     * @return <R>
     */
        R call(T1 param, T2 param1, T3 param2, T4 param3, T5 param4);
    }
    
    /**
     * N個の引数を持ち、値を返す関数
     * 
     * @param <R> R
     */
    public interface Funcs<R> extends IFunc {
        /**
         * processing
         * 
         * @param params
         *            Object
         * @return R
         */
        R call(Object... params);
    }
    
    /**
     * 引数がなく、値を返さない関数
     * 
     */
    public interface Action extends IAction {
        /**
     * <p>
     *      apply 
     */
    void call();
    }

    /**
     * 1つの引数を持ち、値を返さない関数
     * 
     * @param <T1> params
     */
    public interface Action1<T1> extends IAction {
        /**
     * <p>
     *        1 params
         * 
         * @param param1 params
     */
    void call(T1 param1);
    }
    
    /**
     * 2つの引数を持ち、値を返さない関数
     * 
     * @param <T1> first
     * @param <T2> second 
     */
    public interface Action2<T1, T2> extends IAction {
        /**
     * processing
     * 
     * @param param1 first
     * @param param2 second
     */
    void call(T1 param1, T2 param2);
    }
    
    /**
     * 3つの引数を持ち、値を返さない関数
     * 
     * @param <T1> first
     * @param <T2> second
     * @param <T3> third
     */
    public interface Action3<T1, T2, T3> extends IAction {
        /**
     * <p>
     * @param param1 first
     * @param param2 second
         * @param param3 third
     */
     void call(T1 param1, T2 param2, T3 param3);
    }

    /**
     * 4つの引数を持ち、値を返さない関数
     * 
     * @param <T1> T1
     * @param <T2> T2
     * @param <T3> T3
     * @param <T4> T4
     */
    public interface Action4<T1, T2, T3, T4> extends IAction {
        /**
     * <p>
     * @param param1 first
     * @param param2 second
         * @param param3 third
         * @param param4 fourth
     */
     void call(T1 param1, T2 param2, T3 param3, T4 param4);
    }
    
    /**
     * 5つの引数を持ち、値を返さない関数
     * 
     * @param <T1> T1
     * @param <T2> T2
     * @param <T3> T3
     * @param <T4> T4
     * @param <T5> T5
     */
    public interface Action5<T1, T2, T3, T4, T5> extends IAction {
        /**
     * <p>
     * @param param1 first
     * @param param2 second
         * @param param3 third
         * @param param4 fourth
         * @param param5 fifth
     */
     void call(T1 param1, T2 param2, T3 param3, T4 param4, T5 param5);
    }
    
    /**
     * N個の引数を持ち、値を返さない関数
     * 
     */
    public interface Actions extends IAction {
        /**
         * processing
         * 
         * @param params
         *            Object
         */
        void call(Object... params);
    }

    /**
     * Filter
     * <p>
     *
     * @param <T> 
     */
    public interface Predicate<T> extends Func1<T, Boolean> {
        /**
     * <p>
         * filter
             * @param param1 value to test
             * @return Whether true or false
     */
        Boolean call(T param1);
    }
}
