/*
 * Turns a web method request into a service command carrying the method's int value. On the
 * service side it turns that value back into the enum, fills the enum's URL template with the
 * configured server and posts an empty JSON object. One bundle built for the call goes unchanged
 * to whichever outcome event fires, so listeners learn which method ended. callWebMethod queues
 * the command; handleCommandFromService runs it later.
 */
package com.sydabex.anywhere.controllers;

import android.os.Bundle;

import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpResponseHandler;
import com.sydabex.common.util.ANWDebug;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Runs web methods through the service's command path. Each outcome goes on the common EventBus
 * (InternalEvent WEBMETHOD_CALLED_ON_SUCCESS / _ON_FAILED, the method's value under
 * "webmethodName"), where AnywhereConnectionController listens.
 */
public class ANWWebServicesController implements IControllerUsedByMainService
{
    private static final String TAG = ANWWebServicesController.class.getSimpleName();

    private static class LazyHolder {
        static final ANWWebServicesController INSTANCE = new ANWWebServicesController();
    }

    public static ANWWebServicesController getInstance()
    {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void handleCommandFromService(MainService mainService, MainServiceCommands serviceCommand, Object arg, int value, int value2) {
        // Commands other than the web method one are ignored here.
        switch (serviceCommand) {
            case WEBSERVICES_CALL_WEBMETHOD:
                // Only the int crosses the command path; a value no constant has becomes NULL.
                executeCallWebMethod(WebMethodName.getWebMethodNameFromValue(value));
                break;
            default:
                break;
        }
    }

    /**
     * Only queues a service command; the request is made when the service handles it.
     */
    void callWebMethod(WebMethodName webMethodName) {
        MainServiceController.getInstance().execute(MainServiceCommands.WEBSERVICES_CALL_WEBMETHOD, webMethodName.getValue());
    }

    private void executeCallWebMethod(WebMethodName name) {
        // %1$s takes the server setting, so the disconnect method is posted over https to that
        // server's /webmethods.aspx/Disconnect.
        String url = String.format(name.getUrl(), SettingsController.getInstance().settings.urlServer);

        final Bundle bundle = new Bundle();
        // Built once and final, so all three callbacks post the same bundle; it stores the
        // method's value, not the enum.
        bundle.putSerializable("webmethodName", name.getValue());

        try {
            // Neither the status code nor the response body is read; only which callback runs
            // decides the event.
            CommonUrlRequests.getInstance().postAsync(url, new JSONObject(), new HttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                    post(InternalMessage.WEBMETHOD_CALLED_ON_SUCCESS, bundle);
                }

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] body) {
                    // An HTTP error and a thrown error post the same failed event, so listeners
                    // cannot tell them apart.
                    post(InternalMessage.WEBMETHOD_CALLED_ON_FAILED, bundle);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    post(InternalMessage.WEBMETHOD_CALLED_ON_FAILED, bundle);
                }
            });
        } catch (Exception e) {
            // A request that throws before it is sent still reports failure, so a listener waiting
            // on the outcome hears of it.
            ANWDebug.log(TAG, e);
            post(InternalMessage.WEBMETHOD_CALLED_ON_FAILED, bundle);
        }
    }

    private static void post(InternalMessage message, Bundle bundle) {
        // Goes through the common package's MainServiceController, a different class from the
        // imported one, and posts on its service's EventBus.
        com.sydabex.common.service.MainServiceController.getInstance().getServiceInstance().postEventBus(message, bundle);
    }

    /**
     * Each constant pairs the int sent through the service command with a URL template; values
     * must stay unique for the lookup below.
     */
    public enum WebMethodName {
        NULL(0, ""),
        WEBMETHODNAME_DISCONNECT_ANYWHERE(1, "https://%1$s/webmethods.aspx/Disconnect");

        private final String mUrl;
        private final int mValue;

        WebMethodName(int value, String url) {
            mUrl = url;
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public String getUrl() {
            return mUrl;
        }

        /**
         * NULL for an unknown value.
         */
        public static WebMethodName getWebMethodNameFromValue(int value) {
            // Returns the first constant with that value: 1 gives
            // WEBMETHODNAME_DISCONNECT_ANYWHERE, and any other value gives NULL.
            for (WebMethodName webMethodName : values()) {
                if (webMethodName.getValue() == value) {
                    return webMethodName;
                }
            }
            return NULL;
        }
    }
}
