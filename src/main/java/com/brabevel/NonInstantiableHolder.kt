/*
 * Declares a class with only a private constructor and no members, so no code outside it can
 * create one.
 */
package com.brabevel

class NonInstantiableHolder private constructor()
