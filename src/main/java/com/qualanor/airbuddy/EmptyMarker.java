/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.qualanor.airbuddy;

class EmptyMarker {

}
