/*
 * These tests check two static helpers of MGEConvert without a database. getAcessoWge turns MGE
 * bits into a WGE access string, with the same result whether the bits arrive as a user's type or
 * as a group's. getToday must return midnight, and this is tested under a default time zone where
 * it is already afternoon.
 */
package br.com.meldaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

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

	@Test
	void getTodayHasNoTimeInTheAfternoon() {
		TimeZone padrao = TimeZone.getDefault();
		// Offsets from −12 to +11 span a full day, so some offset reaches 14:00 or later and the
		// loop always stops.
		int horas = -12;
		while (ZonedDateTime.now(ZoneOffset.ofHours(horas)).getHour() < 14)
			horas++;
		try {
			TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(horas)));
			Calendar hoje = new GregorianCalendar();
			hoje.setTimeInMillis(MGEConvert.getToday());
			// None of the four fields can be negative, so their sum is zero only when each one is
			// zero.
			assertEquals(0, hoje.get(Calendar.HOUR_OF_DAY) + hoje.get(Calendar.MINUTE) + hoje.get(Calendar.SECOND) + hoje.get(Calendar.MILLISECOND));
		} finally {
			TimeZone.setDefault(padrao);
		}
	}

}
