package com.garderex.PenPen.viewflow;

/**
 * A View implementing a {@link FlowIndicator} is supposed to represent the
 * position of a flow of views
 * 
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

    /**
     * Supposed to be called with the scroll position of the parent view.
     * 
     * @param h
     *            scroll position in pixel
     */
    void onScrolled(int h, int v, int oldh, int oldv);
    
    /**
     * Gives the indicator the ViewFlow whose position it represents.
     */
    void setViewFlow(ViewFlow view);
}
