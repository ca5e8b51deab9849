/*
 * Callback taking a token, results and errors; ClipPlayer passes null results.
 */
package com.melnero.utility.media;

import java.util.List;

public interface UpdateHandler {
	public void update(final String token, final Object results, final List<Object> errors);
}
