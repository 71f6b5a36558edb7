package com.quarotor.branded.model;

import android.view.MotionEvent;
import android.view.View;

// Tells whether the touch that ends in a list row's click was a sideways swipe, and which way.
// It lets the touch go on, so the row's click still comes.
public class SwipeDetector implements View.OnTouchListener {

    public enum Action { LR, RL, None }

    private static final int MIN_DISTANCE_DP = 60;
    private float downX;
    private float downY;
    private Action action = Action.None;

    public boolean swipeDetected() {
        return action != Action.None;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                action = Action.None;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - downX;
                float minDistance = MIN_DISTANCE_DP * view.getResources().getDisplayMetrics().density;
                if (Math.abs(deltaX) > minDistance && Math.abs(deltaX) > Math.abs(event.getY() - downY)) {
                    action = deltaX < 0 ? Action.RL : Action.LR;
                }
                break;
        }
        return false;
    }
}
