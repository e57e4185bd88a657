package main;

import garlera.applications.allmakers.MainGarleRaClass;

/**
 * The app's concrete main fragment, created by Presentations.getMainFragment. Everything it does
 * comes from MainGarleRaClass.
 */
public class PresentationsMainClass extends MainGarleRaClass {
}
