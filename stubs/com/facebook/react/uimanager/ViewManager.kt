/*
 * Stand-in for React Native's ViewManager (com.facebook.react:react-android), named by ReactPackage.
 */
package com.facebook.react.uimanager

abstract class ViewManager
