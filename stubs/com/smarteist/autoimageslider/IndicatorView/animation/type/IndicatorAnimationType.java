// Stand-in for the image slider library's IndicatorAnimationType, for running the app without
// the slider library: the indicator animation the app asks for. The stand-in SliderView keeps
// it but draws plain dots.
package com.smarteist.autoimageslider.IndicatorView.animation.type;

public enum IndicatorAnimationType {
    THIN_WORM
}
