/*
 * Holds no members, and its private constructor prevents outside instantiation.
 */
package com.brabevel

class StaticHelperFive private constructor()
