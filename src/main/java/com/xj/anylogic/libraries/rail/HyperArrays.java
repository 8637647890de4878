/*
 * Declares an empty public class with no fields or methods.
 */
package com.xj.anylogic.libraries.rail;

public class HyperArrays
{
}
