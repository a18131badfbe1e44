package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.smartgpi.GPIListener;
import com.tallarix.common.oglml.IMustBeClosed;

/**
 * Interface that augments GPIListener with the close method
 *
 */
public interface CloseableGPIListener extends GPIListener, IMustBeClosed  {
	
}
