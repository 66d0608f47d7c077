/*
 * Has no fields; posting an instance signals only through its type.
 */
package com.solvonex.translator.model;

public class NavigationIsOpenEvent {
}
