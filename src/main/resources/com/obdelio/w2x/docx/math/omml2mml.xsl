<?xml version="1.0" encoding="UTF-8"?>
<!--
  Converts an Office Math (OMML) m:oMath or m:oMathPara element to a MathML mml:math element.

  Plain XSLT 1.0, so that it runs on any processor. MathConverterFactoryImpl replaces the two
  namespace URIs bound below to prefixes m and w by those of the document being converted.

  Each OMML argument (m:e, m:num, m:den, m:sub, m:sup, m:deg, m:lim, m:fName) becomes an
  mml:mrow. The properties elements (m:*Pr, w:rPr) are read by the templates of their parents;
  all other elements not matched below are skipped, only their element children being converted.
-->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:m="http://schemas.openxmlformats.org/officeDocument/2006/math"
  xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"
  xmlns:mml="http://www.w3.org/1998/Math/MathML"
  exclude-result-prefixes="m w">

  <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes" indent="no"/>

  <!-- Characters which become mml:mo. Any other character which is neither a digit nor a space
       becomes mml:mi. -->
  <xsl:variable name="OPERATORS"
    select="concat('+-=&lt;&gt;()[]{}|/\*!,.:;?&amp;~^%',
                   '&#xB1;&#xD7;&#xF7;&#xB7;&#x2212;&#x2213;&#x2215;&#x2217;&#x2218;&#x2219;',
                   '&#x2264;&#x2265;&#x2260;&#x2248;&#x2261;&#x2245;&#x223C;&#x221D;&#x226A;&#x226B;',
                   '&#x2190;&#x2191;&#x2192;&#x2193;&#x2194;&#x21D0;&#x21D2;&#x21D4;&#x21A6;',
                   '&#x2208;&#x2209;&#x220B;&#x2282;&#x2283;&#x2286;&#x2287;&#x222A;&#x2229;',
                   '&#x2227;&#x2228;&#xAC;&#x2200;&#x2203;&#x2204;&#x2211;&#x220F;&#x222B;',
                   '&#x2026;&#x22EF;&#x22C5;&#x2032;&#x2033;&#x2016;&#x27E8;&#x27E9;&#x230A;',
                   '&#x230B;&#x2308;&#x2309;&#x2223;&#x2225;&#x22A5;&#x2207;&#x2202;&#x2061;')"/>

  <xsl:variable name="DIGITS" select="'0123456789'"/>

  <xsl:variable name="SPACES" select="' &#x9;&#xA;&#xD;&#xA0;&#x2009;&#x200A;&#x2002;&#x2003;'"/>

  <!-- Combining accents, as found in m:acc, and the spacing characters used in their place. -->
  <xsl:variable name="COMBINING"
    select="'&#x300;&#x301;&#x302;&#x303;&#x304;&#x305;&#x306;&#x307;&#x308;&#x30C;&#x20D6;&#x20D7;&#x20E1;'"/>
  <xsl:variable name="SPACING"
    select="'&#x60;&#xB4;&#x2C6;&#x2DC;&#xAF;&#x203E;&#x2D8;&#x2D9;&#xA8;&#x2C7;&#x2190;&#x2192;&#x2194;'"/>

  <!-- Root ============================================================================== -->

  <xsl:template match="/">
    <xsl:apply-templates select="*"/>
  </xsl:template>

  <xsl:template match="m:oMathPara">
    <mml:math display="block">
      <xsl:choose>
        <xsl:when test="count(m:oMath) = 1">
          <xsl:apply-templates select="m:oMath/*"/>
        </xsl:when>
        <xsl:otherwise>
          <mml:mtable>
            <xsl:for-each select="m:oMath">
              <mml:mtr><mml:mtd><mml:mrow><xsl:apply-templates select="*"/></mml:mrow></mml:mtd></mml:mtr>
            </xsl:for-each>
          </mml:mtable>
        </xsl:otherwise>
      </xsl:choose>
    </mml:math>
  </xsl:template>

  <xsl:template match="/m:oMath">
    <mml:math>
      <mml:mrow>
        <xsl:apply-templates select="*"/>
      </mml:mrow>
    </mml:math>
  </xsl:template>

  <!-- Nested m:oMath (e.g. in m:box): a plain row. -->
  <xsl:template match="m:oMath">
    <mml:mrow>
      <xsl:apply-templates select="*"/>
    </mml:mrow>
  </xsl:template>

  <!-- Skipped: properties and unknown elements -->

  <xsl:template match="*">
    <xsl:apply-templates select="*"/>
  </xsl:template>

  <xsl:template match="m:rPr|m:ctrlPr|w:rPr|m:t|text()"/>

  <xsl:template match="*" mode="arg">
    <mml:mrow>
      <xsl:apply-templates select="*"/>
    </mml:mrow>
  </xsl:template>

  <!-- Runs ============================================================================== -->

  <xsl:template match="m:r">
    <xsl:variable name="text">
      <xsl:for-each select="m:t">
        <xsl:value-of select="."/>
      </xsl:for-each>
    </xsl:variable>

    <xsl:variable name="sty" select="string(m:rPr/m:sty/@m:val)"/>
    <xsl:variable name="scr" select="string(m:rPr/m:scr/@m:val)"/>
    <xsl:variable name="bold" select="$sty = 'b' or $sty = 'bi'"/>

    <!-- mathvariant of the identifiers -->
    <xsl:variable name="variant">
      <xsl:choose>
        <xsl:when test="$scr = 'double-struck' or $scr = 'monospace'">
          <xsl:value-of select="$scr"/>
        </xsl:when>
        <xsl:when test="$scr = 'fraktur' or $scr = 'script'">
          <xsl:if test="$bold">bold-</xsl:if>
          <xsl:value-of select="$scr"/>
        </xsl:when>
        <xsl:when test="$scr = 'sans-serif'">
          <xsl:choose>
            <xsl:when test="$sty = 'b'">bold-sans-serif</xsl:when>
            <xsl:when test="$sty = 'bi'">sans-serif-bold-italic</xsl:when>
            <xsl:when test="$sty = 'i'">sans-serif-italic</xsl:when>
            <xsl:otherwise>sans-serif</xsl:otherwise>
          </xsl:choose>
        </xsl:when>
        <xsl:when test="$sty = 'p'">normal</xsl:when>
        <xsl:when test="$sty = 'b'">bold</xsl:when>
        <xsl:when test="$sty = 'bi'">bold-italic</xsl:when>
        <xsl:when test="$sty = 'i'">italic</xsl:when>
      </xsl:choose>
    </xsl:variable>

    <xsl:choose>
      <!-- Normal text. -->
      <xsl:when test="m:rPr/m:nor[not(@m:val) or @m:val = 'on' or @m:val = '1' or @m:val = 'true']">
        <mml:mtext><xsl:value-of select="$text"/></mml:mtext>
      </xsl:when>

      <!-- A word in a function name (as "sin" or "lim") is one identifier. -->
      <xsl:when test="ancestor::m:fName and not(ancestor::m:lim) and
                      normalize-space($text) != '' and
                      translate($text, concat($DIGITS, $OPERATORS, $SPACES), '') = $text">
        <mml:mi>
          <xsl:if test="$variant != '' and $variant != 'normal'">
            <xsl:attribute name="mathvariant"><xsl:value-of select="$variant"/></xsl:attribute>
          </xsl:if>
          <xsl:value-of select="$text"/>
        </mml:mi>
      </xsl:when>

      <xsl:otherwise>
        <xsl:call-template name="tokens">
          <xsl:with-param name="text" select="$text"/>
          <xsl:with-param name="variant" select="$variant"/>
          <xsl:with-param name="bold" select="$bold"/>
        </xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- Splits text into mml:mn (numbers), mml:mo (operators) and mml:mi (one per character). -->
  <xsl:template name="tokens">
    <xsl:param name="text"/>
    <xsl:param name="variant"/>
    <xsl:param name="bold"/>

    <xsl:if test="$text != ''">
      <xsl:variable name="c" select="substring($text, 1, 1)"/>
      <xsl:variable name="rest" select="substring($text, 2)"/>

      <xsl:choose>
        <xsl:when test="contains($SPACES, $c)"/>

        <xsl:when test="contains($DIGITS, $c)">
          <xsl:call-template name="number">
            <xsl:with-param name="text" select="$rest"/>
            <xsl:with-param name="number" select="$c"/>
            <xsl:with-param name="variant" select="$variant"/>
            <xsl:with-param name="bold" select="$bold"/>
          </xsl:call-template>
        </xsl:when>

        <xsl:when test="contains($OPERATORS, $c)">
          <mml:mo>
            <xsl:if test="$bold">
              <xsl:attribute name="mathvariant">bold</xsl:attribute>
            </xsl:if>
            <xsl:value-of select="$c"/>
          </mml:mo>
        </xsl:when>

        <xsl:otherwise>
          <mml:mi>
            <xsl:if test="$variant != '' and $variant != 'italic'">
              <xsl:attribute name="mathvariant"><xsl:value-of select="$variant"/></xsl:attribute>
            </xsl:if>
            <xsl:value-of select="$c"/>
          </mml:mi>
        </xsl:otherwise>
      </xsl:choose>

      <xsl:if test="not(contains($DIGITS, $c))">
        <xsl:call-template name="tokens">
          <xsl:with-param name="text" select="$rest"/>
          <xsl:with-param name="variant" select="$variant"/>
          <xsl:with-param name="bold" select="$bold"/>
        </xsl:call-template>
      </xsl:if>
    </xsl:if>
  </xsl:template>

  <!-- Adds to number the digits, and the decimal points followed by a digit, which begin text;
       then outputs the number and goes on with the rest of text. -->
  <xsl:template name="number">
    <xsl:param name="text"/>
    <xsl:param name="number"/>
    <xsl:param name="variant"/>
    <xsl:param name="bold"/>

    <xsl:variable name="c" select="substring($text, 1, 1)"/>
    <xsl:choose>
      <xsl:when test="$c != '' and
                      (contains($DIGITS, $c) or
                       ($c = '.' and contains($DIGITS, substring($text, 2, 1)) and
                        substring($text, 2, 1) != ''))">
        <xsl:call-template name="number">
          <xsl:with-param name="text" select="substring($text, 2)"/>
          <xsl:with-param name="number" select="concat($number, $c)"/>
          <xsl:with-param name="variant" select="$variant"/>
          <xsl:with-param name="bold" select="$bold"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <mml:mn>
          <xsl:if test="$bold">
            <xsl:attribute name="mathvariant">bold</xsl:attribute>
          </xsl:if>
          <xsl:value-of select="$number"/>
        </mml:mn>
        <xsl:call-template name="tokens">
          <xsl:with-param name="text" select="$text"/>
          <xsl:with-param name="variant" select="$variant"/>
          <xsl:with-param name="bold" select="$bold"/>
        </xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- Fractions ========================================================================= -->

  <xsl:template match="m:f">
    <xsl:variable name="type" select="string(m:fPr/m:type/@m:val)"/>
    <xsl:choose>
      <xsl:when test="$type = 'lin'">
        <mml:mrow>
          <xsl:apply-templates select="m:num" mode="arg"/>
          <mml:mo>/</mml:mo>
          <xsl:apply-templates select="m:den" mode="arg"/>
        </mml:mrow>
      </xsl:when>
      <xsl:otherwise>
        <mml:mfrac>
          <xsl:if test="$type = 'skw'">
            <xsl:attribute name="bevelled">true</xsl:attribute>
          </xsl:if>
          <xsl:if test="$type = 'noBar'">
            <xsl:attribute name="linethickness">0</xsl:attribute>
          </xsl:if>
          <xsl:apply-templates select="m:num" mode="arg"/>
          <xsl:apply-templates select="m:den" mode="arg"/>
        </mml:mfrac>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- Scripts =========================================================================== -->

  <xsl:template match="m:sSub">
    <mml:msub>
      <xsl:apply-templates select="m:e" mode="arg"/>
      <xsl:apply-templates select="m:sub" mode="arg"/>
    </mml:msub>
  </xsl:template>

  <xsl:template match="m:sSup">
    <mml:msup>
      <xsl:apply-templates select="m:e" mode="arg"/>
      <xsl:apply-templates select="m:sup" mode="arg"/>
    </mml:msup>
  </xsl:template>

  <xsl:template match="m:sSubSup">
    <mml:msubsup>
      <xsl:apply-templates select="m:e" mode="arg"/>
      <xsl:apply-templates select="m:sub" mode="arg"/>
      <xsl:apply-templates select="m:sup" mode="arg"/>
    </mml:msubsup>
  </xsl:template>

  <xsl:template match="m:sPre">
    <mml:mmultiscripts>
      <xsl:apply-templates select="m:e" mode="arg"/>
      <mml:mprescripts/>
      <xsl:apply-templates select="m:sub" mode="arg"/>
      <xsl:apply-templates select="m:sup" mode="arg"/>
    </mml:mmultiscripts>
  </xsl:template>

  <!-- Radicals ========================================================================== -->

  <xsl:template match="m:rad">
    <xsl:choose>
      <xsl:when test="m:radPr/m:degHide[not(@m:val) or @m:val = 'on' or @m:val = '1' or @m:val = 'true']
                      or not(m:deg/*)">
        <mml:msqrt>
          <xsl:apply-templates select="m:e/*"/>
        </mml:msqrt>
      </xsl:when>
      <xsl:otherwise>
        <mml:mroot>
          <xsl:apply-templates select="m:e" mode="arg"/>
          <xsl:apply-templates select="m:deg" mode="arg"/>
        </mml:mroot>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- Delimiters ======================================================================== -->

  <xsl:template match="m:d">
    <xsl:variable name="begin">
      <xsl:choose>
        <xsl:when test="m:dPr/m:begChr"><xsl:value-of select="m:dPr/m:begChr/@m:val"/></xsl:when>
        <xsl:otherwise>(</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="separator">
      <xsl:choose>
        <xsl:when test="m:dPr/m:sepChr"><xsl:value-of select="m:dPr/m:sepChr/@m:val"/></xsl:when>
        <xsl:otherwise>|</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="end">
      <xsl:choose>
        <xsl:when test="m:dPr/m:endChr"><xsl:value-of select="m:dPr/m:endChr/@m:val"/></xsl:when>
        <xsl:otherwise>)</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>

    <mml:mrow>
      <xsl:if test="$begin != ''">
        <mml:mo fence="true"><xsl:value-of select="$begin"/></mml:mo>
      </xsl:if>
      <xsl:for-each select="m:e">
        <xsl:if test="position() &gt; 1 and $separator != ''">
          <mml:mo separator="true"><xsl:value-of select="$separator"/></mml:mo>
        </xsl:if>
        <xsl:apply-templates select="." mode="arg"/>
      </xsl:for-each>
      <xsl:if test="$end != ''">
        <mml:mo fence="true"><xsl:value-of select="$end"/></mml:mo>
      </xsl:if>
    </mml:mrow>
  </xsl:template>

  <!-- N-ary operators =================================================================== -->

  <xsl:template match="m:nary">
    <xsl:variable name="chr">
      <xsl:choose>
        <xsl:when test="m:naryPr/m:chr"><xsl:value-of select="m:naryPr/m:chr/@m:val"/></xsl:when>
        <xsl:otherwise>&#x222B;</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <!-- Limits under and over the operator, or as scripts. When unspecified, integrals have
         scripts and the other operators have limits under and over. -->
    <xsl:variable name="underOver"
      select="m:naryPr/m:limLoc/@m:val = 'undOvr' or
              (not(m:naryPr/m:limLoc) and
               not(contains('&#x222B;&#x222C;&#x222D;&#x222E;&#x222F;&#x2230;&#x2231;&#x2232;&#x2233;', $chr)))"/>
    <xsl:variable name="hasSub"
      select="not(m:naryPr/m:subHide[not(@m:val) or @m:val = 'on' or @m:val = '1' or @m:val = 'true'])"/>
    <xsl:variable name="hasSup"
      select="not(m:naryPr/m:supHide[not(@m:val) or @m:val = 'on' or @m:val = '1' or @m:val = 'true'])"/>

    <xsl:variable name="operator">
      <mml:mo largeop="true"><xsl:value-of select="$chr"/></mml:mo>
    </xsl:variable>

    <mml:mrow>
      <xsl:choose>
        <xsl:when test="$hasSub and $hasSup and $underOver">
          <mml:munderover>
            <xsl:copy-of select="$operator"/>
            <xsl:apply-templates select="m:sub" mode="arg"/>
            <xsl:apply-templates select="m:sup" mode="arg"/>
          </mml:munderover>
        </xsl:when>
        <xsl:when test="$hasSub and $hasSup">
          <mml:msubsup>
            <xsl:copy-of select="$operator"/>
            <xsl:apply-templates select="m:sub" mode="arg"/>
            <xsl:apply-templates select="m:sup" mode="arg"/>
          </mml:msubsup>
        </xsl:when>
        <xsl:when test="$hasSub and $underOver">
          <mml:munder>
            <xsl:copy-of select="$operator"/>
            <xsl:apply-templates select="m:sub" mode="arg"/>
          </mml:munder>
        </xsl:when>
        <xsl:when test="$hasSub">
          <mml:msub>
            <xsl:copy-of select="$operator"/>
            <xsl:apply-templates select="m:sub" mode="arg"/>
          </mml:msub>
        </xsl:when>
        <xsl:when test="$hasSup and $underOver">
          <mml:mover>
            <xsl:copy-of select="$operator"/>
            <xsl:apply-templates select="m:sup" mode="arg"/>
          </mml:mover>
        </xsl:when>
        <xsl:when test="$hasSup">
          <mml:msup>
            <xsl:copy-of select="$operator"/>
            <xsl:apply-templates select="m:sup" mode="arg"/>
          </mml:msup>
        </xsl:when>
        <xsl:otherwise>
          <xsl:copy-of select="$operator"/>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:apply-templates select="m:e" mode="arg"/>
    </mml:mrow>
  </xsl:template>

  <!-- Functions ========================================================================= -->

  <xsl:template match="m:func">
    <mml:mrow>
      <xsl:apply-templates select="m:fName" mode="arg"/>
      <mml:mo>&#x2061;</mml:mo>
      <xsl:apply-templates select="m:e" mode="arg"/>
    </mml:mrow>
  </xsl:template>

  <xsl:template match="m:limLow">
    <mml:munder>
      <xsl:apply-templates select="m:e" mode="arg"/>
      <xsl:apply-templates select="m:lim" mode="arg"/>
    </mml:munder>
  </xsl:template>

  <xsl:template match="m:limUpp">
    <mml:mover>
      <xsl:apply-templates select="m:e" mode="arg"/>
      <xsl:apply-templates select="m:lim" mode="arg"/>
    </mml:mover>
  </xsl:template>

  <!-- Accents, bars and grouping characters ============================================= -->

  <xsl:template match="m:acc">
    <xsl:variable name="chr">
      <xsl:choose>
        <xsl:when test="m:accPr/m:chr"><xsl:value-of select="m:accPr/m:chr/@m:val"/></xsl:when>
        <xsl:otherwise>&#x302;</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <mml:mover accent="true">
      <xsl:apply-templates select="m:e" mode="arg"/>
      <mml:mo><xsl:value-of select="translate($chr, $COMBINING, $SPACING)"/></mml:mo>
    </mml:mover>
  </xsl:template>

  <xsl:template match="m:bar">
    <xsl:choose>
      <xsl:when test="m:barPr/m:pos/@m:val = 'top'">
        <mml:mover accent="true">
          <xsl:apply-templates select="m:e" mode="arg"/>
          <mml:mo>&#xAF;</mml:mo>
        </mml:mover>
      </xsl:when>
      <xsl:otherwise>
        <mml:munder accentunder="true">
          <xsl:apply-templates select="m:e" mode="arg"/>
          <mml:mo>_</mml:mo>
        </mml:munder>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="m:groupChr">
    <xsl:variable name="chr">
      <xsl:choose>
        <xsl:when test="m:groupChrPr/m:chr"><xsl:value-of select="m:groupChrPr/m:chr/@m:val"/></xsl:when>
        <xsl:otherwise>&#x23DF;</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:choose>
      <xsl:when test="m:groupChrPr/m:pos/@m:val = 'top'">
        <mml:mover>
          <xsl:apply-templates select="m:e" mode="arg"/>
          <mml:mo><xsl:value-of select="$chr"/></mml:mo>
        </mml:mover>
      </xsl:when>
      <xsl:otherwise>
        <mml:munder>
          <xsl:apply-templates select="m:e" mode="arg"/>
          <mml:mo><xsl:value-of select="$chr"/></mml:mo>
        </mml:munder>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="m:borderBox">
    <mml:menclose notation="box">
      <xsl:apply-templates select="m:e/*"/>
    </mml:menclose>
  </xsl:template>

  <xsl:template match="m:box">
    <xsl:apply-templates select="m:e" mode="arg"/>
  </xsl:template>

  <xsl:template match="m:phant">
    <xsl:choose>
      <xsl:when test="m:phantPr/m:show[not(@m:val) or @m:val = 'on' or @m:val = '1' or @m:val = 'true']">
        <xsl:apply-templates select="m:e" mode="arg"/>
      </xsl:when>
      <xsl:otherwise>
        <mml:mphantom>
          <xsl:apply-templates select="m:e/*"/>
        </mml:mphantom>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- Matrices and equation arrays ====================================================== -->

  <xsl:template match="m:m">
    <mml:mtable>
      <xsl:for-each select="m:mr">
        <mml:mtr>
          <xsl:for-each select="m:e">
            <mml:mtd>
              <xsl:apply-templates select="." mode="arg"/>
            </mml:mtd>
          </xsl:for-each>
        </mml:mtr>
      </xsl:for-each>
    </mml:mtable>
  </xsl:template>

  <xsl:template match="m:eqArr">
    <mml:mtable>
      <xsl:for-each select="m:e">
        <mml:mtr>
          <mml:mtd>
            <xsl:apply-templates select="." mode="arg"/>
          </mml:mtd>
        </mml:mtr>
      </xsl:for-each>
    </mml:mtable>
  </xsl:template>
</xsl:stylesheet>
