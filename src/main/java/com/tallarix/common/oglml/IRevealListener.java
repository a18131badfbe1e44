package com.tallarix.common.oglml;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

public interface IRevealListener {
/**
 * State codes passed to revealStateChange.
 */
public final static int REVEAL_STATE_SHOW = 0;
public final static int REVEAL_STATE_HIDE = 1;
/**
 * The id names the element(s) to show or hide; passFocus asks the element to take focus.
 */
public void revealStateChange(IStyledElementContext<Component>executionContext, String id, int state, boolean passFocus);
}
