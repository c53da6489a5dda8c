package br.com.meldaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MGEConvertTest {

	@Test
	void getAcessoWgeMovesMgeBitsForUserAndGroup() throws Exception {
		// codusu != 0 passes tipoacesso as the user's type, codusu == 0 as the group's.
		for (int codusu : new int[] {7, 0}) {
			assertEquals("249", MGEConvert.getAcessoWge(codusu, 3, 8 | 16 | 32 | 1));
			assertEquals("0", MGEConvert.getAcessoWge(codusu, 3, 0));
			assertEquals("8", MGEConvert.getAcessoWge(codusu, 3, 16));
		}
	}

}
