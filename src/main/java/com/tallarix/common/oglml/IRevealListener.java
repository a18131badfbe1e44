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
 * The expression is the reveal condition that was evaluated to produce this state change.
 */
public void revealStateChange(IStyledElementContext<Component>component, String expression, int state, boolean showing);
}
