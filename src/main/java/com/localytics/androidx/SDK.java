/*
 * Package-private annotation with one required double; kept in class files only.
 */
package com.localytics.androidx;

/**
 * The SDK version in which the annotated class first appeared.
 */
@interface SDK
{
    double value();
}
