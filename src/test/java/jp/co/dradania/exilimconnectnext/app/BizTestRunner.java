package jp.co.dradania.exilimconnectnext.app;

import org.junit.runners.model.InitializationError;

/** Runs a test class as the biz app in any build, as GolfTestRunner does for the golf app. */
public class BizTestRunner extends GolfTestRunner {
    public BizTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected String flavor() {
        return "biz";
    }
}
