package stec.lang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The fields that DString.extract gives. */
public class DStringTest {

  /** A leading delimiter gives an empty field 0; a longer delimiter is left out of the field. */
  @Test
  public void extractFields() {
    assertEquals("", DString.extract(",a,b", ",", 0));
    assertEquals("a", DString.extract(",a,b", ",", 1));
    // The whole two-character delimiter is removed: field 1 is "b", not ":b:".
    assertEquals("b", DString.extract("a::b::c", "::", 1));
    assertEquals("c", DString.extract("a::b::c", "::", 2));
  }
}
