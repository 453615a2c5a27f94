/*
 * Empty base type for payloads handed to state views and their listeners.
 */
package kr.co.caltetec.mpx.ui;

public class MPXArguments {
}
