/*
 * Refresh requests from the web layer move to the UI thread, build a new pass-through holder
 * around a blank transparent WebView, attach it to the content view, and only then detach and
 * destroy the previous holder. The holder field and the destroyed flag are shared between refresh
 * and handleOnDestroy, so once destroy has run, any refresh still queued rejects instead of
 * mounting views.
 */
package com.wellarex.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Keeps a transparent 1x1 WebView, hidden from accessibility and touch, mounted
 * in the Activity's content view. Each refresh replaces the previous holder.
 */
@CapacitorPlugin(name = "PurryGpuKeeper")
public class PurryGpuKeeperPlugin extends Plugin {

    /**
     * The holder now mounted; null before the first successful refresh and after destroy.
     */
    private FrameLayout holder;
    private boolean destroyed = false;

    @PluginMethod
    public void refresh(final PluginCall call) {
        final Activity activity = getActivity();
        if (activity == null) { call.reject("no activity"); return; }
        activity.runOnUiThread(() -> {
            if (destroyed || activity.isFinishing() || activity.isDestroyed()) {
                call.reject("activity gone");
                return;
            }
            try {
                ViewGroup content = activity.findViewById(android.R.id.content);
                if (content == null) { call.reject("no content view"); return; }
                FrameLayout fresh = new PassThrough(activity);
                fresh.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                fresh.setFocusable(false);
                WebView webView = new WebView(activity);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setFocusable(false);
                webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // about:blank gives the WebView an empty local document to hold.
                webView.loadUrl("about:blank");
                fresh.addView(webView, new FrameLayout.LayoutParams(1, 1));
                content.addView(fresh, new FrameLayout.LayoutParams(1, 1));
                // The swap happens after the new holder is attached, so a keeper stays mounted
                // throughout; on the first refresh old is null and release returns at once.
                FrameLayout old = holder;
                holder = fresh;
                release(old);
                call.resolve();
            } catch (RuntimeException error) {
                call.reject(error.getMessage());
            }
        });
    }

    private static void release(FrameLayout view) {
        if (view == null) return;
        // The holder is detached from the window before its WebViews are destroyed, and
        // removeAllViews then drops every child reference.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
        for (int index = 0; index < view.getChildCount(); index += 1) {
            View child = view.getChildAt(index);
            if (child instanceof WebView) ((WebView) child).destroy();
        }
        view.removeAllViews();
    }

    @Override
    protected void handleOnDestroy() {
        destroyed = true;
        release(holder);
        holder = null;
    }

    /** Never claims touches. */
    private static final class PassThrough extends FrameLayout {
        PassThrough(Context context) { super(context); }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) { return false; }
        /**
         * Returning false without calling super means no event ever reaches the WebView, and
         * touches fall through to the views beneath.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) { return false; }
        @Override public boolean onTouchEvent(MotionEvent event) { return false; }
    }
}
