package com.common.core.lifecycle;

/**
 * A service that sets itself up once the database has started.
 */
public interface Initializable {
	void postConstruct();
}
