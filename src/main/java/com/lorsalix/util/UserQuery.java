package com.lorsalix.util;

/**
 * A source of answers from the user, for symbols that must be supplied
 * (see {@link PropUtils#GetRequired}). It declares no members; callers pass
 * null, and nothing is asked.
 */
public interface UserQuery {
}
