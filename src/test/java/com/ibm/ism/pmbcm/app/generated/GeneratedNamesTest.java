/*
 * Checks that the generated name constants are typed by kind (object, attribute and relationship
 * constants assign to MboId, Attribute and Relationship) and that each prints as its bare name.
 */
package com.ibm.ism.pmbcm.app.generated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ism.pmbcm.app.generated.interfaces.Attribute;
import com.ibm.ism.pmbcm.app.generated.interfaces.MboId;
import com.ibm.ism.pmbcm.app.generated.interfaces.Relationship;

import org.junit.jupiter.api.Test;

class GeneratedNamesTest {

	@Test
	void theNameConstantsAreTypedByKind() {
		MboId mbo = PMBCMWOMBO.MBO_PMBCMWO.PMBCMWO;
		Attribute attribute = PMBCMWOMBO.ATTR_PMBCMWO.WONUM;
		// A relationship constant can carry the same name as an attribute, WONUM here; the type,
		// not the text, tells the two apart.
		Relationship relationship = PMBCMWOMBO.REL_PMBCMOMPSTATUS.WONUM;
		assertEquals("PMBCMWO", mbo.toString());
		assertEquals("WONUM", attribute.toString());
		assertEquals("WONUM", relationship.toString());
		// Both generated holder types are compiled as interfaces, so their constants are
		// implicitly static and final.
		assertTrue(RECPLANMBO.class.isInterface() && SIMMBOMBO.class.isInterface());
	}
}
