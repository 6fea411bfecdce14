/*
 * Tests the XML Schema datatype library: built-in types are fetched by name from BuiltInType,
 * derived types come from setting facets on a Restriction and calling derive, and literals are
 * checked with valueOf. error turns a failure into the constraint name carried by
 * InvalidDataException and returns null for a valid literal, so each assertion names the exact
 * rule broken. Further tests cover type equality, union and list types, date and time values,
 * digit facets and schema regular expressions.
 */
package com.obdelio.xml.wxs.datatype;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.validate.BuiltInType;

import org.junit.jupiter.api.Test;

class DataTypeTest
{
    private static DataType builtIn(String name)
    {
        return BuiltInType.get(Name.get(Namespace.XSD, name)).getDataType();
    }

    private static String error(DataType type, String literal)
    {
        try {
            type.valueOf(literal, null);
            return null;
        } catch (InvalidDataException e) {
            return e.getConstraint();
        }
    }

    private static DataType enumeration(DataType base, String... values) throws Exception
    {
        Restriction restriction = new Restriction(base);
        restriction.setEnumeration(values, null, null);
        return restriction.derive();
    }

    @Test
    void facetsApplyToTheWhiteSpaceNormalizedValue() throws Exception
    {
        Restriction restriction = new Restriction(builtIn("token"));
        restriction.setPattern(new Pattern("[a-z]+( [a-z]+)*"));
        restriction.setLength(5, false);
        DataType token = restriction.derive();

        // token collapses white space first: the tab, spaces and newline reduce to "ab cd", 5
        // characters, which passes length 5 and the pattern. "ab  cde" collapses to "ab cde", 6
        // characters.
        assertEquals("ab cd", token.valueOf("\t ab \n  cd ", null).toString());
        assertEquals("cvc-length-valid", error(token, "ab  cde"));
        // "ab-cd" has length 5, but the hyphen breaks the pattern.
        assertEquals("cvc-pattern-valid", error(token, "ab-cd"));

        // string preserves white space; length counts characters, not UTF-16 units.
        Restriction restriction2 = new Restriction(builtIn("string"));
        restriction2.setMaxLength(2, false);
        DataType string = restriction2.derive();
        // Two surrogate pairs are two characters, within maxLength 2, while " a " keeps its spaces
        // and counts 3.
        assertNull(error(string, "\uD835\uDC9C\uD835\uDC9D"));
        assertEquals("cvc-maxLength-valid", error(string, " a "));

        // Inherited range facets of the built-in types.
        assertEquals("cvc-maxInclusive-valid", error(builtIn("unsignedByte"), "256"));
        assertEquals("cvc-minInclusive-valid", error(builtIn("positiveInteger"), "0"));
        assertNull(error(builtIn("nonNegativeInteger"), "+0"));

        // A list counts its items; an enumeration compares values, not literals.
        Restriction restriction3 = new Restriction(new ListType(builtIn("int")));
        restriction3.setMinLength(2, false);
        DataType list = restriction3.derive();
        // " 1 " is a list of one item, below minLength 2.
        assertEquals("cvc-minLength-valid", error(list, " 1 "));
        DataType decimals = enumeration(builtIn("decimal"), "1.50", "2");
        // 1.5 equals 1.50 as a decimal value, so it is in the enumeration; 3 is not.
        assertNull(error(decimals, "1.5"));
        assertEquals("cvc-enumeration-valid", error(decimals, "3"));
    }

    @Test
    void typesAreEqualWhenTheirRootAndFacetsAre() throws Exception
    {
        DataType ab = enumeration(builtIn("token"), "a", "b");
        DataType cd = enumeration(builtIn("token"), "c", "d");

        assertEquals(builtIn("int"), builtIn("int").copy());
        assertEquals(ab, enumeration(builtIn("token"), "a", "b"));
        assertEquals(ab.hashCode(), enumeration(builtIn("token"), "a", "b").hashCode());
        assertNotEquals(ab, cd);
        assertNotEquals(builtIn("token"), builtIn("string"));

        // A union keeps both enumerations, so both sets of values are accepted.
        UnionType union = new UnionType(new DataType[] {ab, cd, ab});
        // The repeated ab member is dropped, leaving two member types; "e" fits neither
        // enumeration.
        assertEquals(2, union.getMemberTypes().length);
        assertNull(error(union, "d"));
        assertEquals("cvc-datatype-valid.1.2.3", error(union, "e"));

        assertEquals(new ListType(ab), new ListType(enumeration(builtIn("token"), "a", "b")));
        assertEquals("collapse", builtIn("token").getWhiteSpace().toString());
    }

    @Test
    void dateTimeValuesParseAndFormat() throws Exception
    {
        // The +01:00 offset is normalized to UTC by subtracting an hour, and trailing zeros of the
        // fraction are dropped, so .50 prints as .5.
        assertEquals("2020-03-01T09:00:00.5Z",
                     builtIn("dateTime").valueOf("2020-03-01T10:00:00.50+01:00", null).toString());
        // A negative year keeps its sign and its four digits.
        assertEquals("-0044-03-15", builtIn("date").valueOf("-0044-03-15", null).toString());
        assertEquals("P1DT1.5S", builtIn("duration").valueOf("P1DT1.500S", null).toString());
        // 10:30 at +01:00 and 09:30 at Z are the same instant, so the values are equal.
        assertEquals(builtIn("time").valueOf("10:30:00+01:00", null),
                     builtIn("time").valueOf("09:30:00Z", null));
        // toDate gives a java.util.Date whose getTime is milliseconds since the epoch, with the
        // .001 fraction kept as the last millisecond.
        assertEquals(1583056812001L, ((DateTimeValue) builtIn("dateTime")
                     .valueOf("2020-03-01T10:00:12.001Z", null)).toDate().getTime());

        // Leap years: 2000 is one, 1900 is not.
        assertNull(error(builtIn("date"), "2000-02-29"));
        assertEquals("cvc-datatype-valid.1.2.1", error(builtIn("date"), "1900-02-29"));
        // Each literal breaks the lexical form: a one-digit hour in the offset, one-digit seconds,
        // a dot with no fraction digits, a one-digit month.
        for (String bad : new String[] {"2020-01-01T10:00:00+1:00", "2020-01-01T10:00:0",
                                        "2020-01-01T10:00:00.Z", "2020-1-01T10:00:00"}) {
            assertEquals("cvc-datatype-valid.1.2.1", error(builtIn("dateTime"), bad), bad);
        }
        // gYear needs at least four digits, and February has no 30th day.
        assertEquals("cvc-datatype-valid.1.2.1", error(builtIn("gYear"), "20"));
        assertEquals("cvc-datatype-valid.1.2.1", error(builtIn("gMonthDay"), "--02-30"));
    }

    @Test
    void digitFacetsCountDigitsOnly() throws Exception
    {
        // Neither the sign nor the leading zero of "0.5" is a digit.
        for (String name : new String[] {"byte", "short", "int", "long", "integer", "decimal"}) {
            // The same totalDigits 2 check runs for the integer types and decimal: -12 has two
            // digits, -123 three.
            Restriction restriction = new Restriction(builtIn(name));
            restriction.setTotalDigits(2, false);
            DataType type = restriction.derive();
            assertNull(error(type, "-12"), name);
            assertEquals("cvc-totalDigits-valid", error(type, "-123"), name);
        }
        Restriction restriction = new Restriction(builtIn("decimal"));
        restriction.setFractionDigits(2, false);
        DataType cents = restriction.derive();
        // Seven fraction digits exceed 2, though decimal itself keeps the value exactly as
        // written.
        assertEquals("cvc-fractionDigits-valid", error(cents, "0.0000001"));
        assertEquals("0.0000001", builtIn("decimal").valueOf("0.0000001", null).toString());
        Restriction restriction2 = new Restriction(cents);
        restriction2.setTotalDigits(1, false);
        restriction2.setFractionDigits(1, false);
        // -0.5 has one total digit and one fraction digit, as neither the sign nor the leading
        // zero counts.
        assertNull(error(restriction2.derive(), "-0.5"));

        // A restriction cannot allow more fraction digits than its base.
        InvalidTypeException e = assertThrows(InvalidTypeException.class,
            () -> new Restriction(cents).setFractionDigits(3, false));
        // setFractionDigits fails at once, before derive, and names the constraint broken.
        assertEquals("fractionDigits-valid-restriction", e.getConstraint());
        assertEquals("fractionDigits is greater than the fractionDigits of the base type",
                     e.getMessage());
    }

    @Test
    void schemaRegularExpressionsAreTranslated() throws Exception
    {
        // [a-z-[aeiou]] is schema character-class subtraction, leaving consonants only, so "xaz"
        // fails on its vowel.
        assertTrue(new Pattern("\\d{2}-[a-z-[aeiou]]+").matches("12-xyz"));
        assertFalse(new Pattern("\\d{2}-[a-z-[aeiou]]+").matches("12-xaz"));
        // \i and \c are the schema classes for name-start and name characters.
        assertTrue(new Pattern("\\i\\c*").matches("_a.b-c"));
        // In schema expressions ^ and $ are plain characters, not anchors.
        assertTrue(new Pattern("\\p{Lu}^$").matches("A^$"));
        // A quantifier whose minimum exceeds its maximum, and the (? construct, which schema
        // syntax lacks, are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Pattern("a{2,1}("));
        assertThrows(IllegalArgumentException.class, () -> new Pattern("\\w(?i)"));
    }
}
