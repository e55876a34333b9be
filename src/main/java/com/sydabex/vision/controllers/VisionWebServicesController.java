/*
 * Calls named server web methods asynchronously and reports the outcome as service events. Callers
 * use callWebMethod, which sends a WEBSERVICES_CALL_WEBMETHOD command carrying the method's int
 * code to the main service. The service sends it back to handleCommandFromService, which maps the
 * code to a WebMethodName and runs executeCallWebMethod. That method builds the URL from the
 * configured server and posts an empty JSON body. Success or failure is raised as an event whose
 * bundle holds the method's code under "webmethodName".
 */
package com.sydabex.vision.controllers;

import android.os.Bundle;

import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.tools.network.HttpResponseHandler;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VisionWebServicesController implements IControllerUsedByMainService
{
    private static final String TAG = VisionWebServicesController.class.getSimpleName();

    private static class LazyHolder {
        static final VisionWebServicesController INSTANCE = new VisionWebServicesController();
    }

    public static VisionWebServicesController getInstance()
    {
        return VisionWebServicesController.LazyHolder.INSTANCE;
    }

    @Override
    public void handleCommandFromService(MainService mainService, MainServiceCommands serviceCommand, Object arg, int value, int value2) {
        switch(serviceCommand) {
            case WEBSERVICES_CALL_WEBMETHOD:
                // Unknown codes map to NULL, whose URL is empty.
                executeCallWebMethod(mainService, WebMethodName.getWebMethodNameFromValue(value));
                break;
        }
    }

    void callWebMethod(WebMethodName webMethodName) {
        // Only the int code crosses the command boundary, and getWebMethodNameFromValue turns it
        // back into the enum.
        MainServiceController.getInstance().execute(MainServiceCommands.WEBSERVICES_CALL_WEBMETHOD, webMethodName.getValue());
    }

    private void executeCallWebMethod(MainService mainService, WebMethodName name) {

        String settingsServer = SettingsController.getInstance().settings.urlServer;
        // The server setting fills the %1$s placeholder. For NULL the format string is empty, so
        // url is empty too.
        String url = String.format(name.getUrl(), settingsServer);

        final Bundle bundle = new Bundle();
        // The same bundle instance is reused by every callback, so listeners can match a result to
        // the method that was called.
        bundle.putSerializable("webmethodName", name.getValue());

        try{
            CommonUrlRequests urlRequests = CommonUrlRequests.getInstance();
            if (urlRequests != null) {
                urlRequests.postAsync(url,
                        new JSONObject(),
                        new HttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Map<String, List<String>> map, byte[] bytes) {
                                MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.WEBMETHOD_CALLED_ON_SUCCESS, bundle);
                            }

                            @Override
                            public void onFailure(int i, Map<String, List<String>> map, byte[] bytes) {
                                MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.WEBMETHOD_CALLED_ON_FAILED, bundle);
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // Transport-level failures are reported with the same failure
                                // event as HTTP error responses.
                                MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.WEBMETHOD_CALLED_ON_FAILED, bundle);
                            }
                        });
            }
            else {
                // This path only logs and raises no event, so listeners hear nothing back.
                ANWDebug.log(TAG, "Houston, we got a BIG problem! UrlRequests is null");
            }
        } catch (Exception e) {
            // Exceptions thrown while starting the request are reported as failures, the same way
            // async failures are.
            MainServiceController.getInstance().raiseEvent(VisionMainServiceCallback.WEBMETHOD_CALLED_ON_FAILED, bundle);
        }
    }

    public enum WebMethodName {
        NULL(0, ""),
        /**
         * The int value is the code passed through service commands, and the URL is a format
         * string with one server placeholder.
         */
        WEBMETHODNAME_DISCONNECT_VISION(1, "https://%1$s/webmethods.aspx/Disconnect");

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

        public static WebMethodName getWebMethodNameFromValue(int value) {
            WebMethodName[] values = WebMethodName.values();

            for(WebMethodName webMethodName : values) {
                if(webMethodName.getValue() == value) {
                    return webMethodName;
                }
            }

            // Falls back to NULL rather than returning null, so callers can always call getUrl on
            // the result.
            return NULL;
        }
    }
}
