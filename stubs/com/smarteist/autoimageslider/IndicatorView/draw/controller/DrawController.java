// Stand-in for the image slider library's DrawController, for running the app without the
// slider library: only holds the listener told when an indicator dot is clicked.
package com.smarteist.autoimageslider.IndicatorView.draw.controller;

public final class DrawController {

    private DrawController() {
    }

    public interface ClickListener {
        void onIndicatorClicked(int position);
    }
}
