/*
 * Builds PCKs from fields and from strings in three forms: a fixed-width version 2 form, a
 * fixed-width version 1 form and a colon-separated form. It checks that each form parses back to
 * the same fields and prints back the same way. It also checks that strings of the wrong length or
 * shape leave the fields null.
 */
package com.bt.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The PCK's constructors and its three string forms. */
public class PCKTest
{
  private static void assertFields(PCK pck, String user, String system, String location, String sequence)
  {
    assertEquals(user, pck.getUserId());
    assertEquals(system, pck.getSystemId());
    assertEquals(location, pck.getLocationId());
    assertEquals(sequence, pck.getSequenceString());
  }

  @Test
  public void eachStringFormParsesAndPrintsBack()
  {
    PCK v2 = new PCK("alice", "sysA", "loc1", 42L);
    // After a nine-character prefix come system, user, sequence and location, each space-padded to
    // a fixed width.
    assertEquals("PCK002069sysA            alice       42              loc1            ", v2.toString());
    assertFields(new PCK(v2.toString()), "alice", "sysA", "loc1", "42");
    assertEquals(v2.toString(), new PCK(v2.toString()).toString());

    // Version 1 takes the sequence as a string along with the tag constant.
    PCK v1 = new PCK("bob", "sysB", "loc2", "SEQ9", PCK.PCKTAG_V1);
    assertEquals("PCK<01069sysB            bob         SEQ9            loc2            ", v1.toString());
    assertFields(new PCK(v1.toString()), "bob", "sysB", "loc2", "SEQ9");

    // Parsed from user, system, location and sequence separated by single colons; toString uses
    // double colons, which also parse back.
    PCK v0 = new PCK("carol:sysC:loc3:7");
    assertFields(v0, "carol", "sysC", "loc3", "7");
    assertEquals("carol::sysC::loc3::7", v0.toString());
    assertFields(new PCK(v0.toString()), "carol", "sysC", "loc3", "7");

    assertEquals("<PCK><USR>alice</USR><SYS>sysA</SYS><LOC>loc1</LOC><SEQ>42</SEQ></PCK>", v2.getXMLLogFormat());
  }

  @Test
  public void aStringOfAnotherLengthOrShapeGivesNoFields()
  {
    // The right prefix with the wrong total length gives no fields, and so does a colon form with
    // only three parts.
    assertNull(new PCK("PCK002069tooShort").getUserId());
    assertNull(new PCK("PCK<01069tooShort").getSystemId());
    assertNull(new PCK("only:three:parts").getLocationId());
  }
}
