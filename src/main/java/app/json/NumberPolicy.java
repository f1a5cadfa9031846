/*
 * Declares two number policies, DEFAULT and STRING, whose constant bodies add no behavior.
 */
package app.json;

public enum NumberPolicy {

  DEFAULT{

  },

  STRING{

  }

}
