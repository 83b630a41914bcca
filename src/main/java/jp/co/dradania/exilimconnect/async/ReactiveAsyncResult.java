package jp.co.dradania.exilimconnect.async;

/**
 * Carries one delivery from a loader: a result or an error. hasError looks only at the error, so a
 * null result with no error counts as success.
 */
public class ReactiveAsyncResult<TReturn> {
    private TReturn mResult;
    private Exception mError;

    /**
     * 戻り値を取得します。
     *
     * @return 戻り値
     */
    public TReturn getResult() {
        return mResult;
    }

    /**
     * 戻り値をセットします。
     *
     * @param inResult 戻り値
     */
    public void setResult(TReturn inResult) {
        this.mResult = inResult;
    }

    /**
     * 例外オブジェクトを取得します。
     *
     * @return 例外オブジェクト
     */
    public Exception getError() {
        return mError;
    }

    /**
     * 例外オブジェクトをセットします。
     *
     * @param inError 例外オブジェクト
     */
    public void setError(Exception inError) {
        this.mError = inError;
    }

    /**
     * エラーが発生したかを判定します。
     *
     * @return エラーが発生したかどうか
     */
    public boolean hasError() {
        return mError != null;
    }
}
