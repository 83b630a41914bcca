/*
 * Turns LoaderManager callbacks into a stream of results. onCreateLoader shows the optional
 * progress dialog and delegates to the abstract onCreate. Each onLoadFinished delivers a
 * successful result to the first-result action or to onNext, or passes an error to onError. When
 * the loader reports itself complete, onComplete runs and any later delivery throws. onLoaderReset
 * forwards to onReset.
 */
package jp.co.dradania.exilimconnect.async;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Loader;
import android.os.Bundle;

/**
 * 非同期処理のサブスクライバです。
 * <p>
 * LoaderManagerに対して、Loader処理を登録するためのAPIが提供されます。
 *
 * @param <TReturn> 処理後の戻り値の型
 */
public abstract class LoaderObserver<TReturn> implements LoaderManager.LoaderCallbacks<ReactiveAsyncResult<TReturn>> {
    /**
     * Set only after onComplete; once true, every later onLoadFinished throws
     * IllegalStateException.
     */
    private boolean mIsAllLoaded;
    private ProgressDialog mProgressDialog;
    /**
     * Receives only the first successful result; for results A then B, A goes here and B goes to
     * onNext.
     */
    private Function.Action1<TReturn> mOnFirst;

    public LoaderObserver() {
    }

    public LoaderObserver(ProgressDialog prog) {
        mProgressDialog = prog;
    }

    public LoaderObserver(Function.Action1<TReturn> onFirst) {
        mOnFirst = onFirst;
    }

    public LoaderObserver(ProgressDialog prog, Function.Action1<TReturn> onFirst) {
        mProgressDialog = prog;
        mOnFirst = onFirst;
    }

    /**
     * Loaderを新規作成する場合のコールバック関数です。
     * <p>
     * 引数のid管理は、この関数を実装するクラスが責任を持ちます。<br>
     * 通信処理の準備を行い、Loaderインスタンスを戻り値とします。
     *
     * @param id
     * @param args
     * @return 作成したLoader
     */
    public abstract ReactiveAsyncLoader<TReturn> onCreate(int id, Bundle args);

    /**
     * Loaderがリセットされる場合のコールバック関数です。
     *
     * @param loader 
     */
    public abstract void onReset(ReactiveAsyncLoader<TReturn> loader);

    /**
     * 正常に完了した時に呼ばれるコールバック関数です。
     */
    public abstract void onComplete();

    /**
     * 正常終了時か、中途状態での呼び出しコールバック関数です。
     * <p>
     * 対象のLoaderが連続でNextの値を通知する場合、本コールバックが複数回呼ばれます。
     *
     * @param tReturn 戻り値
     */
    public abstract void onNext(TReturn tReturn);


    /**
     * 例外発生時に呼ばれるコールバック関数です。
     *
     * @param error the exception
     */
    public abstract void onError(Exception error);

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<ReactiveAsyncResult<TReturn>> onCreateLoader(int id, Bundle args) {
        if (mProgressDialog != null)
            mProgressDialog.show();

        return onCreate(id, args);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<ReactiveAsyncResult<TReturn>> loader, ReactiveAsyncResult<TReturn> data) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clearing the field makes the dialog dismiss at most once, although a loader may
            // deliver several results, and stops later onCreateLoader calls from showing it again.
            mProgressDialog = null;
        }

        if (mIsAllLoaded)
            throw new IllegalStateException("これ以上データを読み込むことはできません。");

        // An error result skips both onNext and onComplete, so mIsAllLoaded stays false and
        // further results are still accepted.
        if (!data.hasError()) {

            if (mOnFirst == null) {
                onNext(data.getResult());
            } else {
                // 最初の結果だけmOnFirstに渡し、以降はonNextに渡す
                mOnFirst.call(data.getResult());
                mOnFirst = null;
            }


            // The cast relies on the loader being the ReactiveAsyncLoader returned by onCreate.
            // Completion is checked after each successful result has been delivered.
            if (((ReactiveAsyncLoader<TReturn>) loader).isComplete()) {
                onComplete();
                mIsAllLoaded = true;
            }
        } else {
            onError(data.getError());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<ReactiveAsyncResult<TReturn>> loader) {
        onReset((ReactiveAsyncLoader) loader);
    }
}
