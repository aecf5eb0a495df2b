// Stand-in for the image slider library's SliderAnimations, for running the app without the
// slider library: the page transition the app asks for. The stand-in SliderView keeps it but
// uses the ViewPager's ordinary slide.
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
