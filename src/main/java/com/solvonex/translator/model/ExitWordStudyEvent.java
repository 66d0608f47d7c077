/*
 * Has no fields; the type of an instance is the whole message.
 */
package com.solvonex.translator.model;

public class ExitWordStudyEvent {
}
