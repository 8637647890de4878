package com.xj.anylogic.libraries.enterprise;

import java.io.Serializable;

/** Stand-in for the host block library's entity: what ports pass between blocks. */
public class Entity implements Serializable {
	private static final long serialVersionUID = 1L;
}
