/*
 * Replaces PayTask.payV2 in Robolectric tests, so that a test can choose Alipay's resultStatus.
 */
package com.syverel.loner;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.alipay.sdk.app.PayTask;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Lets a test have Alipay answer resultStatus; while it is null, the stand-in answers. */
@Implements(PayTask.class)
public class ShadowPayTask {

    /**
     * Static, so it is shared by every PayTask instance; MainActivityTest resets it to null before
     * each test.
     */
    static String resultStatus;

    @RealObject private PayTask realPayTask;

    @Implementation
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // The @Direct reflector calls the stub's own payV2 body, which avoids re-entering this
        // shadow.
        if (resultStatus == null) return reflector(PayTaskReflector.class, realPayTask).payV2(orderInfo, showLoading);
        // The answer holds only resultStatus; the stub's "result" and "memo" entries are absent.
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", resultStatus);
        return result;
    }

    @ForType(PayTask.class)
    interface PayTaskReflector {
        @Direct
        Map<String, String> payV2(String orderInfo, boolean showLoading);
    }
}
