package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.connection.util.IGenericServer;
import com.tallarix.common.oglml.IMustBeClosed;

/** Interface used to get indirect access to classes that can be closed and they're server accessible
 * 
 *
 */
public interface IServerWithClose extends IGenericServer, IMustBeClosed {

}
