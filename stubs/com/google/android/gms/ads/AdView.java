// Stand-in for the ads SDK's AdView, for running the app without the ads SDK: a banner view
// that shows a grey "Anuncio" placeholder of its AdSize. There is no ad network: a load with an
// ad unit id and a size reports onAdLoaded, later, on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("Anuncio");
        label.setTextColor(Color.DKGRAY);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * The result is posted to the main thread and goes to the listener set at that time, so a
     * listener set right after loadAd still hears it.
     */
    public void loadAd(AdRequest request) {
        if (destroyed) {
            return;
        }
        final String problem;
        if (request == null) {
            problem = "The ad request is null.";
        } else if (adUnitId == null || adUnitId.isEmpty()) {
            problem = "The ad unit id has not been set.";
        } else if (adSize == null) {
            problem = "The ad size has not been set.";
        } else {
            problem = null;
        }
        mainHandler.post(() -> {
            AdListener listener = adListener;
            if (destroyed || listener == null) {
                return;
            }
            if (problem == null) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                        problem, "com.google.android.gms.ads"));
            }
        });
    }

    /** Nothing refreshes on its own here, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }

    /** Drops any result not yet delivered; later loads do nothing. */
    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        adListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize != null) {
            float density = getResources().getDisplayMetrics().density;
            int width = resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec);
            int height = resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
