/*
 * Holds a numeric error code and its description as public fields.
 */
package kr.co.caltetec.kstar.model;

public class KStarServerError {

   public int code;
   public String description;
}
