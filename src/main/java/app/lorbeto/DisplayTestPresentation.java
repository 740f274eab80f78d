/*
 * Presentation that fills a secondary display with a full-screen identification page. The page
 * shows the display id, name, resolution, density, refresh rate and flags, plus text saying the
 * screen is separate from the cashier screen and that seeing it on both screens means mirroring.
 * onCreate builds the views with createText and createSpacer and keeps the last line in
 * statusView. TouchToTestListener rewrites that line when the screen is touched and reports the
 * display id through callback.
 */
package app.lorbeto;

import app.bridge.TaskCallback;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import kotlin.Result;
import kotlin.ResultKt;

public final class DisplayTestPresentation extends Presentation {
    public final TaskCallback callback;
    /**
     * Null until onCreate runs; TouchToTestListener writes to it afterwards.
     */
    public TextView statusView;

    public DisplayTestPresentation(Context context, Display display, TaskCallback taskCallback) {
        super(context, display);
        this.callback = taskCallback;
    }

    public final TextView createText(String text, float sizeSp, String color, boolean bold) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(Color.parseColor(color));
        textView.setTextSize(2, sizeSp);
        textView.setGravity(17);
        if (bold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        // Padding is in raw pixels, so the gap looks smaller on denser screens.
        textView.setPadding(0, 6, 0, 6);
        return textView;
    }

    public final View createSpacer(int heightPx) {
        View view = new View(getContext());
        // Width is 1 px and height is in raw pixels; in the vertical LinearLayout the spacer only
        // adds a vertical gap.
        view.setLayoutParams(new LinearLayout.LayoutParams(1, heightPx));
        return view;
    }

    @Override // android.app.Dialog
    public final void onCreate(Bundle savedInstanceState) {
        Object modeResult;
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.addFlags(40);
            window.setBackgroundDrawableResource(android.R.color.black);
        }
        // The dialog is not cancelable and ignores outside touches, so it stays until code
        // dismisses it, for example the removed-display handler.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Display display = getDisplay();
        Context context = getContext();
        // Metrics come from the presentation's own context, which Presentation ties to its
        // display, so they describe that screen and serve as the fallback when the mode is
        // unknown.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        try {
            modeResult = display.getMode();
        } catch (Throwable th) {
            modeResult = ResultKt.createFailure(th);
        }
        // A failing getMode leaves a Result.Failure, which becomes a null mode. Resolution then
        // falls back to displayMetrics, and refresh rate to display.getRefreshRate.
        Display.Mode mode = (Display.Mode) (modeResult instanceof Result.Failure ? null : modeResult);
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setBackgroundColor(Color.parseColor("#0B0F14"));
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        frameLayout.setOnTouchListener(new TouchToTestListener(this, frameLayout));
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(1);
        linearLayout.setGravity(17);
        linearLayout.setPadding(48, 48, 48, 48);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        layoutParams.gravity = 17;
        linearLayout.setLayoutParams(layoutParams);
        ArrayList arrayList = new ArrayList();
        arrayList.add(createText("ORBITA", 40.0f, "#E5822E", true));
        arrayList.add(createText("DISPLAY TEST", 22.0f, "#9AA6B2", true));
        arrayList.add(createSpacer(32));
        arrayList.add(createText("Display ID: " + display.getDisplayId(), 26.0f, "#FFFFFF", false));
        arrayList.add(createText("Name: " + display.getName(), 22.0f, "#D5DDE5", false));
        // Uses the mode's physical pixels when known; a 1920 x 1080 mode gives "Resolution: 1920 x
        // 1080".
        arrayList.add(createText("Resolution: " + (mode != null ? mode.getPhysicalWidth() : displayMetrics.widthPixels) + " x " + (mode != null ? mode.getPhysicalHeight() : displayMetrics.heightPixels), 22.0f, "#D5DDE5", false));
        arrayList.add(createText("Density: " + displayMetrics.densityDpi + " dpi", 22.0f, "#D5DDE5", false));
        // Printed with one decimal place, so a 60 Hz rate shows "Refresh: 60.0 Hz".
        arrayList.add(createText(String.format("Refresh: %.1f Hz", Arrays.copyOf(new Object[]{Float.valueOf(mode != null ? mode.getRefreshRate() : display.getRefreshRate())}, 1)), 22.0f, "#D5DDE5", false));
        // Flags print as unpadded hex, so a flags value of 10 shows "Flags: 0xa".
        arrayList.add(createText("Flags: 0x" + Integer.toHexString(display.getFlags()), 18.0f, "#7C8794", false));
        arrayList.add(createSpacer(28));
        arrayList.add(createText("Skrin ini bebas daripada skrin kasier.", 20.0f, "#3FB950", true));
        arrayList.add(createText("Kalau kedua-dua skrin nampak ini, ia mirror.", 16.0f, "#7C8794", false));
        arrayList.add(createSpacer(28));
        TextView createText = createText("Ketik skrin ini untuk uji sentuhan.", 20.0f, "#E5822E", true);
        // Kept so the touch listener can replace this prompt after a touch.
        this.statusView = createText;
        arrayList.add(createText);
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            linearLayout.addView((View) it.next());
        }
        frameLayout.addView(linearLayout);
        // The FrameLayout root carries the touch listener and fills the window, so a touch
        // anywhere on the page is caught.
        setContentView(frameLayout);
    }
}
