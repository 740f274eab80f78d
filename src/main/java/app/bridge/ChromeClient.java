/*
 * Asks Dart to answer a page's JavaScript alert, confirm and prompt and its file chooser. Each
 * question goes as a message on the registrar's messenger; the reply is a one-element list with the
 * answer, or [code, message, details] for an error, and reaches the waiting callback as a raw result.
 */
package app.bridge;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.Arrays;
import java.util.List;

import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;

/**
 * Every override below returns true, which tells WebView the app will settle the dialog or file
 * chooser itself, so the page waits until Dart's reply reaches the callback passed to ask.
 */
public final class ChromeClient extends WebChromeClient {
    public final ApiProvider api;

    public ChromeClient(ApiProvider api) {
        this.api = api;
    }

    /**
     * The channel name is the question appended to a fixed prefix, so "onJsPrompt" is sent on
     * "luuqo/web_chrome.onJsPrompt"; a new BasicMessageChannel is made for each question, on the
     * registrar's messenger and with its codec.
     */
    private void ask(String question, List<Object> arguments, Function1 callback) {
        AuthTabHandler registrar = api.registrar;
        String channel = "luuqo/web_chrome." + question;
        new BasicMessageChannel<Object>((BinaryMessenger) registrar.messenger, channel, registrar.handlerWrapper())
                .send(arguments, reply -> {
                    Object result;
                    // Anything that is not a list, such as the null reply Flutter gives when no
                    // Dart handler listens on that channel, becomes a channel-error failure that
                    // names the channel.
                    if (!(reply instanceof List)) {
                        result = ResultKt.createFailure(new ChannelError("channel-error", "Unable to establish connection on channel: " + channel, ""));
                    } else if (((List) reply).size() > 1) {
                        List error = (List) reply;
                        result = ResultKt.createFailure(new ChannelError((String) error.get(0), (String) error.get(1), error.get(2)));
                    } else {
                        // A one-element list carries the answer itself, which may be null.
                        result = ((List) reply).get(0);
                    }
                    // The callback gets either the plain answer or a Result.Failure value;
                    // CallResult is how such a raw value is split into error and value.
                    new TaskCallback(0, callback).invoke(result);
                });
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Alert and confirm share JsDialogCallback and differ only in its last argument, 1 for
        // alert and 0 for confirm.
        ask("onJsAlert", Arrays.asList(url, message), new JsDialogCallback(this, result, 1));
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        ask("onJsConfirm", Arrays.asList(url, message), new JsDialogCallback(this, result, 0));
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        ask("onJsPrompt", Arrays.asList(url, message, defaultValue), new PromptOrLocationCallback(this, result));
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<android.net.Uri[]> filePathCallback, FileChooserParams params) {
        ask("onShowFileChooser", Arrays.asList(Arrays.asList(params.getAcceptTypes()), params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE),
                new FileChooserCallback(this, true, filePathCallback));
        return true;
    }
}
