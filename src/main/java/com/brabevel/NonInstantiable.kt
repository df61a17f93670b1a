/*
 * The only constructor is private and there is no companion, so code outside this class cannot
 * create an instance.
 */
package com.brabevel

class NonInstantiable private constructor()
