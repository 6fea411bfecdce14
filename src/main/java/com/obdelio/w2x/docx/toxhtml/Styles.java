/*
 * Converts the style, numbering, theme and settings parts of a DOCX package into CSS rules whose
 * selectors are class names such as p-, c-, t-, tr-, tc-, tp-, n- and rn-. The constructor does
 * all the parsing. It binds element names to parse methods by reflection, builds six default
 * element rules, and turns each w:style, w:abstractNum and w:num into Style or Numbering objects.
 * It then calls finishStyles, which resolves numbering references and flattens based-on
 * inheritance. Later, parseStyleProps parses one pPr, rPr or tblPr at a time and records the
 * classes it references in first-use order. declareStyles writes the default rules plus only those
 * referenced classes into an HTML style element.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.LocaleUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.w2x.docx.packaging.Part;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixPreferences;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Styles defined in a DOCX package.
 */
final class Styles
{
    /**
     * True unless the constructor's lang starts, ignoring case, with "ja", "zh" or "ko". When
     * false, getLangVal prefers a w:eastAsia attribute over w:val.
     */
    private final boolean alwaysUseLangVal;
    private final ImgTranslator imgTranslator;
    private final Console console;

    /**
     * Set once in the constructor. theme resolves theme colors and fonts for the parse methods,
     * and settings supplies the default tab stop written into the p rule.
     */
    private Theme theme;
    private Settings settings;
    /**
     * Registered with every local style ID before addStyles runs, because mapStyleIdToName asks it
     * for the canonical ID of each style ID.
     */
    private Unlocalizer unlocalizer;
 
    // style ID -> style name
    private HashMap<String,String> styleIdToName; 

    // body, p, p:empty, a, table, td
    private ArrayList<Style> defaultStyles;

    private HashMap<String,Element> imgBullets; // numPicBulletId -> <img ...>

    /**
     * Maps a class name, e.g. "p-Heading1", "tc-Grid-firstRow" or "n-3-0", to its rule. It holds
     * both Style and Numbering objects, and the casts made by prefix rely on every "n-" and "an-"
     * entry being a Numbering. After finishNumberings it no longer holds any "an-" or "ns-" entry.
     */
    private HashMap<String,Style> styles;
    
    // Styles having w:default="true".
    private String implicitParagraphStyleId;
    /**
     * Each name is the full class built by joinStyleName, e.g. "p-Normal", while the matching ID
     * field keeps the raw w:styleId. If several styles of one type are marked default, the last
     * one read wins. Each pair stays null when no style of its type is marked default.
     */
    private String implicitParagraphStyleName;
    private String implicitCharacterStyleId;
    private String implicitCharacterStyleName;
    private String implicitTableStyleId;
    private String implicitTableStyleName;

    // numbering style name -> equivalent numbering style name
    private HashMap<String,String> equivalentNumberingNames;
    
    // style name -> rank of first reference
    private HashMap<String,Integer> referencedStyleNames;

    /**
     * @param settingsPart may be <code>null</code>.
     * @param readCustomStyles read the names of custom styles
     * (styles having <code>w:customStyle</code> attribute set to <code>true</code>.)
     */
    public Styles(
        Part stylesPart, Part numberingPart, Part themePart,
        Part settingsPart, boolean readCustomStyles, 
        int options, String lang, ImgTranslator imgTranslator, 
        Console console) throws IOException
    {
        // Only the first two characters are compared, so "ja-JP", "ZH" and "ko_KR" all count as
        // CJK. A null lang leaves isCJK false.
        boolean isCJK = false;
        if (lang != null) {
            final String[] cjkLangs = {"ja", "zh", "ko"};
            for (String cjkLang : cjkLangs) {
                if (lang.regionMatches(true, 0, cjkLang, 0, 2)) {
                    isCJK = true;
                    break;
                }
            }
        }
        this.alwaysUseLangVal = !isCJK;
        this.imgTranslator = imgTranslator;
        this.console = console;

        // Must run first: every name_w_* field and bindingMap stay null until initialize fills
        // them, and all parsing below compares element names against those fields.
        initialize(options);
        // Settings is built before the default rules because the p rule records its default tab
        // stop.
        theme = new Theme(themePart, options);
        settings = new Settings(settingsPart, options);
        unlocalizer = new Unlocalizer();

        // The index order is relied on elsewhere: 0 is body and 1 is p. addStyle, fixedLineHeight,
        // setBodyBackground and setDefaultLang reach these two rules by index, so inserting a rule
        // before them would shift both.
        defaultStyles = new ArrayList<>();
        Style defaultStyle = new Style("body");
        defaultStyle.put("background-color", "white");
        defaultStyles.add(defaultStyle);

        defaultStyle = new Style("p");
        defaultStyle.put( 
            "line-height", "1", "margin-top", "0pt", "margin-bottom", "0pt",
            "-ms-defaultTabStop", 
            Util.formatDouble(settings.getDefaultTabStop()) + "pt");
        defaultStyles.add(defaultStyle);

        // Gives a paragraph with no content the height of one line instead of letting it collapse
        // to zero.
        defaultStyle = new Style("p:empty");
        defaultStyle.put("height", "1em"); 
        defaultStyles.add(defaultStyle);

        defaultStyle = new Style("a");
        defaultStyle.put("text-decoration", "none");
        defaultStyles.add(defaultStyle);

        defaultStyle = new Style("table");
        defaultStyle.put("border-collapse", "separate", "border-spacing", "0pt", "empty-cells", "hide");
        defaultStyles.add(defaultStyle);

        defaultStyle = new Style("td");
        defaultStyle.put(
            "vertical-align", "top", "padding-top", "0pt", "padding-bottom", "0pt", "padding-left", "5.75pt", "padding-right", "5.75pt");
        defaultStyles.add(defaultStyle);

        // The annotation-removal pass is applied to the numbering document only.
        styles = new HashMap<>();
        RemoveAnnotations removeAnnotations = new RemoveAnnotations(options, console);

        // With no styles part, only the default rules and any numbering definitions are produced.
        if (stylesPart != null) {
            Document document = stylesPart.getDocument();
            Util.setPartProperty(document, stylesPart);

            // The unlocalizer learns every local style ID here, before addStyles, whose
            // mapStyleIdToName derives the class names through unlocalizer.toCanonicalId.
            initUnlocalizer(document, unlocalizer);
            addStyles(document, readCustomStyles);
        }

        // The bullet map must exist before addNumberings. That method fills it, and its
        // w:lvlPicBulletId parsing reads it.
        imgBullets = new HashMap<>();

        // Numbering is read after the styles because resolveNumStyleLinks looks up the "ns-" rules
        // that addStyles creates from numbering styles.
        if (numberingPart != null) {
            Document document = numberingPart.getDocument();
            Util.setPartProperty(document, numberingPart);
            removeAnnotations.process(document);

            addNumberings(document);
        }

        // Runs only after both parts are read, since paragraph styles refer to numberings by "n-"
        // names that exist only once addNumberings has finished.
        finishStyles();

        // Starts empty. parseStyleProps and numPrToClasses add to it, and declareStyles reads it,
        // so declareStyles only sees what was parsed before the call.
        referencedStyleNames = new HashMap<>();
    }

    private void initialize(int options)
    {
        // Maps each element Name to its bindings; parse looks up the method here by the element's
        // Name.
        bindingMap = new IdentityHashMap<Name,Binding[]>();

        PrefixPreferences namespacePreferences = 
            Util.createPrefixPreferences(options);

        // Any reflection or pattern failure lands in the catch below, which prints the trace and
        // leaves the remaining names and bindings unset.
        try {
            for (String qname : QNAMES) {
                Name name = Name.parse(qname, true, namespacePreferences);
                if (name == null) {
                    throw new RuntimeException("'" + qname + "', not a Name");
                }

                // For example, "w:tblPr" becomes field name_w_tblPr. Each QNAMES entry therefore
                // needs a field of exactly that name, and a name_w_* field with no entry stays
                // null.
                String fieldName = "name_" + qname.replace(':', '_');
                Field field = Styles.class.getDeclaredField(fieldName);
                field.set(this, name);
            }

            // PARSE_SPEC is a flat list of pattern and method-name pairs, hence the step of two.
            // Each named method must exist in this class with the parameters (Element, Map), since
            // getDeclaredMethod is given that exact signature.
            for (int i = 0, len = PARSE_SPEC.length; i < len; i += 2) {
                String patternSpec = PARSE_SPEC[i];
                String parseMethodName = PARSE_SPEC[i + 1];

                Method method = Styles.class.getDeclaredMethod(
                    parseMethodName, Element.class, Map.class);

                // A pattern may name a parent element, which lets "w:pPr/w:jc" and "w:tblPr/w:jc"
                // send the same element name to two different methods.
                Binding.bind(BasicPattern.parse(
                                 patternSpec, namespacePreferences),
                             method, bindingMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initUnlocalizer(Document document, Unlocalizer unlocalizer)
    {
        // Makes two passes over the root's w:style children: non-character styles first, then
        // character styles. The order matters because a character style with a w:link takes the
        // local name of its linked paragraph style, and getLocalStyleName can return that only
        // after the first pass registered it. Styles lacking w:styleId or w:name are not
        // registered, and neither are custom styles.
        Element root = document.getRootElement();

        // add all styles other than character styles
        for (Node child = root.getFirstChild(); 
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) continue;
            Element element = (Element) child;
            if (element.getName() == name_w_style
                && !"character".equals(element.getAttribute(name_w_type))) {
                String styleId = element.getAttribute(name_w_styleId);
                String name = getVal(element, name_w_name, null);
                boolean customStyle = isCustomStyle(element);
                if (styleId != null && name != null && !customStyle) {
                    unlocalizer.addLocalStyleId(styleId, name, false);
                }
            }
        }

        // add character styles
        for (Node child = root.getFirstChild(); 
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) continue;
            Element element = (Element) child;
            if (element.getName() == name_w_style
                && "character".equals(element.getAttribute(name_w_type))) {
                String styleId = element.getAttribute(name_w_styleId);
                String name = getVal(element, name_w_name, null);
                boolean customStyle = isCustomStyle(element);
                if (styleId != null && name != null && !customStyle) {
                    String link = null; 
                    boolean always = false;

                    // A character style linked to a paragraph style
                    // takes the local name of the paragraph style.
                    String linkName = getVal(element, name_w_link, null);
                    // When the linked style is registered, the character style is registered under
                    // that style's name with always set to true. Otherwise it keeps its own
                    // w:name.
                    if (linkName != null) {
                        link = unlocalizer.getLocalStyleName(linkName);

                        if (link != null) {
                            name = link;
                            always = true;
                        }
                    }

                    unlocalizer.addLocalStyleId(styleId, name, always);
                }
            }
        }
    }

    private boolean isCustomStyle(Element styleElement)
    {
        // An absent w:customStyle means false. Only "true", "1" or "on" make a style custom.
        boolean customStyle = false;
        String value = styleElement.getAttribute(name_w_customStyle);
        if (value != null) {
            customStyle = parseBoolean(value);
        }
        return customStyle;
    }

    private void addStyles(Document document, boolean readCustomStyles)
    {
        // mapStyleIdToName runs first because every name that addStyle and the parse methods
        // derive from a style ID reads the map it builds.
        Element root = document.getRootElement();
    
        mapStyleIdToName(root);

        for (Node child = root.getFirstChild(); 
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) continue;
            Element element = (Element) child;
            Name name = element.getName();

            if (name == name_w_style) {
                addStyle(element, readCustomStyles);

            } else if (name == name_w_docDefaults) {
                // rPrDefault fills the body rule and pPrDefault fills the p rule, so document
                // defaults end up on element selectors rather than on a class.
                Element rPrDefault = 
                    Util.findDescendant(element, name_w_rPrDefault, false);
                if (rPrDefault != null) addStyle(rPrDefault, false);

                Element pPrDefault = 
                    Util.findDescendant(element, name_w_pPrDefault, false);
                if (pPrDefault != null) addStyle(pPrDefault, false);
            }
        }

        // The values are copied to an array because addInsideBorderStyles puts new "--bl", "--br",
        // "--bt" and "--bb" rules into styles, which would break an iteration over the live values
        // view.
        Style[] currentStyles = new Style[styles.size()];
        styles.values().toArray(currentStyles);
        for (Style style : currentStyles) {
            addInsideBorderStyles(style);
        }
    }

    private void mapStyleIdToName(Element root)
    {
        // All the style IDs found in the document.
        ArrayList<String> names = new ArrayList<>();
        {
            // Collects every non-empty w:styleId in document order. The list may contain the same
            // ID twice.
            for (Node child = root.getFirstChild(); 
                 child != null;
                 child = child.getNextSibling()) {
                if (child.getType() != Node.Type.ELEMENT) continue;

                Element element = (Element) child;
                if (element.getName() != name_w_style) continue;

                String styleId = Util.getNonEmptyAttribute(
                    element, name_w_styleId);
                if (styleId == null) continue;

                names.add(styleId);
            }
        }

        // canonical ID -> style IDs
        HashMap<String,String[]> maps = new HashMap<>();
        {
            // Groups the IDs by canonical ID, since several local IDs can share one canonical ID.
            for (String name : names) {
                String canonicalId = unlocalizer.toCanonicalId(name);

                String[] values = maps.get(canonicalId);
                if (values == null) {
                    values = new String[]{name};
                } else {
                    values = StringList.append(values, name);
                }
                maps.put(canonicalId, values);
            }
        }

        styleIdToName = new HashMap<>();
        {
            for (Map.Entry<String,String[]> entry : maps.entrySet()) {
                String canonicalId = entry.getKey();
                String[] names_ = entry.getValue();

                // The last style ID gets the canonical ID as its name,
                // the others get the canonical ID followed by "--2",
                // "--3", etc.
                int count = 0; 

                // Walks each group from the end, so the last ID takes the bare canonical ID.
                // Example: C, A, B all canonicalizing to X give B the name "X", A "X--2" and C
                // "X--3". An ID listed twice ends with the name of its earlier occurrence, because
                // that one is put last.
                for (int i = names_.length - 1; i >= 0; --i) {
                    String name_ = names_[i];
                    String styleName;
                    if (count > 0) {
                        styleName = 
                            canonicalId + "--" + Integer.toString(1 + count);
                    } else {
                        styleName = canonicalId;
                    }
                    styleIdToName.put(name_, styleName);
                    ++count;
                }
            }
        }
    }

    private String styleIdToName(String styleId)
    {
        // Null stays null. An ID absent from the map, e.g. a w:basedOn naming an undefined style,
        // is returned unchanged.
        String name = null;
        if (styleId != null) {
            name = styleIdToName.get(styleId);
            if (name == null) name = styleId;
        }
        return name;
    }

    private void addStyle(Element element, boolean readCustomStyles)
    {
        // Dispatches on the element. The two document-default holders are merged into default
        // rules, and a w:style is stored according to its w:type; an unknown or missing w:type
        // stores nothing.
        Name name = element.getName();

        if (name == name_w_pPrDefault) {
            Element pPr = Util.findDescendant(element, name_w_pPr, false);
            if (pPr != null) {
                // Index 1 of defaultStyles is the p rule. Matching document defaults overwrite its
                // preset line-height and margins.
                Style defaultStyle = defaultStyles.get(1); // p
                if (pPr != null) traverse(pPr, defaultStyle.props);
            }
            return;

        } else if (name == name_w_rPrDefault) {
            Element rPr = Util.findDescendant(element, name_w_rPr, false);
            if (rPr != null) {
                Style defaultStyle = defaultStyles.get(0); // body
                traverse(rPr, defaultStyle.props);
            }
            return;
        }
        
        // styleName is the name from mapStyleIdToName, not the raw ID, so it may carry a "--2"
        // style suffix.
        String styleType = element.getAttribute(name_w_type);
        String styleId = element.getAttribute(name_w_styleId);
        String styleName = styleIdToName(styleId);

        boolean customStyle = false;
        String customName = null;
        // Custom names are read only when requested. Otherwise customStyle stays false and no
        // "-ms-customStyle" marker is written.
        if (readCustomStyles) {
            customStyle = isCustomStyle(element);
            if (customStyle) {
                customName = getVal(element, name_w_name, null);
            }
        }

        // basedOn and link are mapped to names too, so they match the keys built from the
        // referenced styles' own names.
        String basedOn = getVal(element, name_w_basedOn, null);
        basedOn = styleIdToName(basedOn); 
 
        String link = getVal(element, name_w_link, null);
        link = styleIdToName(link);

        boolean isDefault = false;
        String defaultAttr = element.getAttribute(name_w_default);
        if (defaultAttr != null) {
            isDefault = parseBoolean(defaultAttr);
        }

        // For a paragraph style, pPr and rPr go into one "p-" rule. The text shading and border
        // are dropped from rPr first, since once merged into that rule they would apply to the
        // whole paragraph.
        if ("paragraph".equals(styleType)) {
            Element pPr = Util.findDescendant(element, name_w_pPr, false);
            Element rPr = Util.findDescendant(element, name_w_rPr, false);
            if (rPr != null) discardBox(rPr);
            putStyle("p", styleName, null, customStyle, customName, basedOn, link, pPr, rPr);
            if (isDefault) {
                implicitParagraphStyleId = styleId;
                implicitParagraphStyleName = joinStyleName("p", styleName, null);
            }
        } else if ("character".equals(styleType)) {
            Element rPr = Util.findDescendant(element, name_w_rPr, false);
            // Character styles get no link, because putStyle asserts that a link comes only with
            // the "p" prefix.
            putStyle("c", styleName, null, customStyle, customName, basedOn, null, rPr, null);
            if (isDefault) {
                implicitCharacterStyleId = styleId;
                implicitCharacterStyleName = joinStyleName("c", styleName, null);
            }
        } else if ("table".equals(styleType)) {
            // simplifyTableStyle rewrites the w:style element in place, so addTableStyles reads
            // the moved cell margins and inside borders under w:tcPr.
            simplifyTableStyle(element);
            addTableStyles(styleName, customStyle, customName, basedOn, element);
            if (isDefault) {
                implicitTableStyleId = styleId;
                implicitTableStyleName = joinStyleName("t", styleName, null);
            }
        } else if ("numbering".equals(styleType)) {
            // A numbering style yields only an "ns-" rule holding its numId.
            addNumberingStyle(styleName, element);
        }
    }
    
    private void discardBox(Element rPr)
    {
        // Removes the shading and the border of the text.
        Element shd = Util.findDescendant(rPr, name_w_shd, false);
        // Both removals change the parsed document itself, so the shading and border are also gone
        // for any later reader of this element.
        if (shd != null) rPr.removeChild(shd);
        
        Element bdr = Util.findDescendant(rPr, name_w_bdr, false);
        if (bdr != null) rPr.removeChild(bdr);
    }

    private void putStyle(
        String prefix, String styleName, String suffix, 
        boolean customStyle, String customName, String basedOn, String link,
        Element pPr, Element rPr)
    {
        // The name is prefix-name, plus "-suffix" when a suffix is given. A rule already stored
        // under that name is replaced.
        String name = joinStyleName(prefix, styleName, suffix);
        Style style = new Style(name);

        // pPr is traversed before rPr into the same map, so where both set a key, such as
        // background-color from w:shd, the run property wins.
        if (pPr != null) traverse(pPr, style.props);
        if (rPr != null) traverse(rPr, style.props);

        if (customStyle) style.props.put("-ms-customStyle", "true");
        if (customName != null) {
            style.props.put("-ms-name", Util.toCSSString(customName));
        }

        // The base name gets this style's prefix and suffix, e.g. prefix "tc", basedOn "Base" and
        // suffix "firstRow" give "tc-Base-firstRow", so each derived table rule inherits from its
        // own counterpart. inheritStyleProps follows this marker and then removes it.
        if (basedOn != null) {
            basedOn = joinStyleName(prefix, basedOn, suffix);
            style.props.put("-w2x-base-style-name", basedOn);
        }

        if (link != null) {
            assert("p".equals(prefix));
            // The link becomes the matching character class, e.g. link L gives "c-L".
            link = joinStyleName("c", link, null);
            style.props.put("-w2x-linked-style-name", link);
        }

        styles.put(name, style);
    }

    // Moves the cell margins and the inside borders of the table to
    // the w:tcPr of the table style.
    private void simplifyTableStyle(Element element)
    {
        // 1) w:tblPr/w:tblCellMar becomes w:tcPr/w:tcMar.
        Element tblCellMar = Util.findDescendant(
            element, new Name[]{name_w_tblPr, name_w_tblCellMar});

        // The cell margins are detached from w:tblPr first, so they are no longer parsed as table
        // properties. A w:tcPr is appended to the style when none exists.
        if (tblCellMar != null) {
            tblCellMar.getParent().removeChild(tblCellMar);

            Element tcPr = Util.findDescendant(element, name_w_tcPr, false);
            if (tcPr == null) {
                tcPr = new Element(name_w_tcPr);
                element.appendChild(tcPr);
            }
            
            // When there is no w:tcMar, the margins element is renamed and moved whole. Otherwise
            // only the sides that w:tcMar lacks are moved, so margins already in w:tcMar take
            // precedence.
            Element tcMar = Util.findDescendant(tcPr, name_w_tcMar, false);
            if (tcMar == null) {
                tblCellMar.setName(name_w_tcMar);
                tcPr.appendChild(tblCellMar);
            } else {
                Node next;
                for (Node child = tblCellMar.getFirstChild();
                     child != null;
                     child = next) {
                    // The next sibling is saved before the child may be moved, since moving it to
                    // w:tcMar changes its sibling links.
                    next = child.getNextSibling();
                    if (child.getType() != Node.Type.ELEMENT) continue;

                    Element child_ = (Element) child;
                    Name name = child_.getName();
                    Element tmp = Util.findDescendant(tcMar, name, false);
                    if (tmp == null) {
                        tblCellMar.removeChild(child_);
                        tcMar.appendChild(child_);
                    }
                }
            }
        }
        
        // 2) idem for w:insideH and w:insideV.
        simplifyInsideBorder(element, name_w_insideH);
        simplifyInsideBorder(element, name_w_insideV);
    }

    private void simplifyInsideBorder(Element element, Name insideName)
    {
        // The element found is the inside border itself, w:insideH or w:insideV under
        // w:tblPr/w:tblBorders. It is moved into w:tcPr/w:tcBorders so it is parsed with the cell
        // properties of the "tc-" rule.
        Element tblBorders = Util.findDescendant(
            element, name_w_tblPr, name_w_tblBorders, insideName);

        if (tblBorders != null) {
            tblBorders.getParent().removeChild(tblBorders);

            Element tcPr = Util.findDescendant(element, name_w_tcPr, false);
            if (tcPr == null) {
                tcPr = new Element(name_w_tcPr);
                element.appendChild(tcPr);
            }

            Element tcBorders = Util.findDescendant(
                tcPr, new Name[]{name_w_tcBorders, null});

            if (tcBorders == null) {
                tcBorders = new Element(name_w_tcBorders);
                tcPr.appendChild(tcBorders);
            }

            Element temp = Util.findDescendant(
                tcBorders, new Name[]{insideName, null});

            // When w:tcBorders already has a border of that name, the table-level one stays
            // detached and is dropped, so the cell-level border wins.
            if (temp == null) {
                tcBorders.appendChild(tblBorders);
            }
        }
    }

    /**
     * Prefixes of the classes derived from a table style: rows, cells, and the paragraph and run
     * properties inside cells. The "t-" class itself is handled separately.
     */
    private static final String[] TABLE_STYLE_PREFIXES = {
        "tr", "tc", "tp", 
    };

    /**
     * The null entry stands for the unsuffixed classes such as "tc-Grid". getTableStyleNames and
     * parseStyleProps combine every prefix with every suffix.
     */
    private static final String[] TABLE_STYLE_SUFFIXES = {
        // <w:tblStylePr w:type="..."> values
        null,            // not inside a w:tblStylePr
        "wholeTable",
        "band1Vert",
        "band2Vert",
        "band1Horz",
        "band2Horz",
        "firstCol",
        "lastCol",
        "firstRow",
        "lastRow",
        "neCell",
        "nwCell",
        "seCell",
        "swCell",
    };
    
    private void addTableStyles(String styleName, boolean customStyle, String customName, String basedOn, Element element)
    {
        // First yields "t-{name}" from w:tblPr, then the unsuffixed tr, tc and tp rules from the
        // style's own children, then one set per w:tblStylePr that carries a w:type. Example:
        // style Grid with a w:tblStylePr of type firstRow holding w:tcPr gives "tc-Grid-firstRow".
        // A w:tblStylePr without w:type is skipped, and only the "t-" rule gets the custom name.
        Element tblPr = Util.findDescendant(element, name_w_tblPr, false);
        putStyle("t", styleName, null, customStyle, customName, basedOn, null, tblPr, null); 

        doAddTableStyles(styleName, null, customStyle, basedOn, element);

        for (Node child = element.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) continue;

            Element child_ = (Element) child;
            if (child_.getName() == name_w_tblStylePr) {
                String type = child_.getAttribute(name_w_type);
                if (type != null) {
                    doAddTableStyles(styleName, type, customStyle, basedOn, child_);
                }
            }
        }
    }

    private void doAddTableStyles(
        String styleName, String suffix, boolean customStyle, String basedOn, 
        Element element)
    {
        Element pPr, rPr;
        
        // Each rule is created only when its property element is present. The "tp" rule combines
        // paragraph and run properties, with the text shading and border removed as for paragraph
        // styles.
        Element trPr = Util.findDescendant(element, name_w_trPr, false);
        if (trPr != null) {
            putStyle("tr", styleName, suffix, customStyle, null, basedOn, null, trPr, null);
        }

        Element tcPr = Util.findDescendant(element, name_w_tcPr, false);
        if (tcPr != null) {
            putStyle("tc", styleName, suffix, customStyle, null, basedOn, null, tcPr, null);
        }

        pPr = Util.findDescendant(element, name_w_pPr, false);
        rPr = Util.findDescendant(element, name_w_rPr, false);
        if (pPr != null || rPr != null) {
            if (rPr != null) discardBox(rPr);
            putStyle("tp", styleName, suffix, customStyle, null, basedOn, null, pPr, rPr); 
        }
    }

    private void addNumberingStyle(String styleName, Element element)
    {
        //     <w:pPr>
        //       <w:numPr>
        //         <w:numId w:val="?" />
        Element numPr = Util.findDescendant(
            element, name_w_pPr, name_w_numPr, name_w_numId);

        // Only w:pPr/w:numPr/w:numId is read, and a numId that is not an integer in
        // 0..Integer.MAX_VALUE gives no rule. The "ns-" rule serves resolveNumStyleLinks and is
        // removed again in finishNumberings.
        if (numPr != null) {
            String numId = Util.checkIntAttribute(
                numPr, name_w_val, 0, Integer.MAX_VALUE);

            if (numId != null) {
                Style custom = new Style(joinStyleName("ns", styleName, null));
                custom.props.put("-ms-numId", numId);

                styles.put(custom.name, custom);
            }
        }
    }

    private void addInsideBorderStyles(Style style)
    {
        // Only cell rules carry the inside borders that simplifyTableStyle moved into w:tcPr.
        if (!style.name.startsWith("tc-")) return;

        // Triples of inside border, CSS side and class suffix. The vertical inside border becomes
        // left and right borders, and the horizontal one becomes top and bottom borders.
        final String[] borderNames = {
            "insideV", "left", "--bl", 
            "insideV", "right", "--br",
            "insideH", "top", "--bt",
            "insideH", "bottom", "--bb"
        };

        for (int i = 0; i < borderNames.length; i += 3) {
            String internalName = borderNames[i];
            String name = borderNames[i + 1];
            String suffix = borderNames[i + 2];
    
            String propName = "-ms-border-" + internalName;
            String border = style.props.get(propName);
            // Example: "tc-Grid" with -ms-border-insideV "solid" yields "tc-Grid--bl" with
            // border-left-style solid and "tc-Grid--br" with border-right-style solid. Width and
            // color are added when present, and a color of "auto" is written as "#000000".
            if (border != null) {
                String extName = style.name + suffix;
                Style extStyle = new Style(extName);
                styles.put(extName, extStyle);

                String cssName = "border-" + name;
                extStyle.props.put(cssName + "-style", border);

                String width = style.props.get(propName + "-sz");
                if (width != null) {
                    extStyle.props.put(cssName + "-width", Util.checkBorderWidth(width));
                }
                String color = style.props.get(propName + "-color");
                if (color != null) {
                    extStyle.props.put(
                        cssName + "-color", "auto".equals(color) ? "#000000" : color);
                }
            }
        }
    }

    private void addNumberings(Document document)
        throws IOException
    {
        // First collects picture bullets, abstract definitions and numbering instances keyed by
        // ID; a repeated ID keeps the last element. It then redirects linked abstract definitions,
        // builds the "an-" level rules before the "n-" rules that copy them, and finally pairs
        // restart rules with counters.
        Element root = document.getRootElement();

        HashMap<String,NumberingEntry> abstractNums = new HashMap<>();
        HashMap<String,NumberingEntry> nums = new HashMap<>();

        for (Node child = root.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) continue;

            Element element = (Element) child;
            Name name = element.getName();

            if (name == name_w_numPicBullet) {
                addImgBullet(element);
            } else if (name == name_w_abstractNum) {
                NumberingEntry entry = abstractNumToEntry(element);
                if (entry != null) abstractNums.put(entry.abstractNumId, entry);
            } else if (name == name_w_num) {
                NumberingEntry entry = numToEntry(element);
                if (entry != null) nums.put(entry.numId, entry);
            }
        }

        resolveNumStyleLinks(abstractNums, nums);

        // Levels are parsed only after the whole document has been scanned, so a level's picture
        // bullet is found even when its w:numPicBullet comes later.
        for (NumberingEntry entry : abstractNums.values()) {
            addAbstractNum(entry.abstractNumId, entry.element);
        }

        for (NumberingEntry entry : nums.values()) {
            addNum(entry.numId, entry.abstractNumId, entry.element);
        }

        resolveStartOverride();
    }

    private void addImgBullet(Element element)
        throws IOException
    {
        // The bullet ID must be an integer. The first child element goes to the image translator,
        // and a null result leaves the bullet undefined, so levels naming it get no picture.
        String bulletId = Util.checkIntAttribute(element, name_w_numPicBulletId);
        if (bulletId != null) {
            Element child = element.getChildElement(0);

            if (child != null) {
                Element img;
                img = imgTranslator.translateToImg(child);
    
                if (img != null) imgBullets.put(bulletId, img);
            }
        }
    }

    private NumberingEntry abstractNumToEntry(Element element)
    {
        //     <w:abstractNum w:abstractNumId="?">
        String abstractNumId = Util.checkIntAttribute(
            element, name_w_abstractNumId, 0, Integer.MAX_VALUE);

        // Without a valid abstractNumId the definition is skipped entirely.
        if (abstractNumId == null) return null;

        return new NumberingEntry(null, abstractNumId, element);
    }

    private NumberingEntry numToEntry(Element element)
    {
        //     <w:num w:numId="?">
        //       <w:abstractNumId w:val="?"/>
        String numId = Util.checkIntAttribute(
            element, name_w_numId, 0, Integer.MAX_VALUE);

        // A w:num needs both its own integer numId and a valid w:abstractNumId value. If either is
        // missing the w:num is dropped, and paragraphs using that numId get no numbering rule.
        if (numId == null) return null;

        String abstractNumId = null;
        Element tmp = Util.findDescendant(element, name_w_abstractNumId, false);

        if (tmp != null) {
            abstractNumId = Util.checkIntAttribute(
            tmp, name_w_val, 0, Integer.MAX_VALUE);
        }

        // missing or invalid abstractNumId: discard <w:num>
        if (abstractNumId == null) return null;

        return new NumberingEntry(numId, abstractNumId, element);
    }

    private void resolveNumStyleLinks(
        Map<String,NumberingEntry> abstractNums, 
        Map<String,NumberingEntry> nums)
    {
        // Follows w:numStyleLink through the numbering style. The "ns-" rule gives a numId, that
        // w:num gives an abstractNumId, and that definition's element replaces this entry's
        // element while the entry keeps its own ID. Example: abstractNum 5 links to style S,
        // "ns-S" holds numId 7, and num 7 uses abstractNum 2; the "an-5-*" levels are then built
        // from abstractNum 2's w:lvl children. A broken link leaves the entry unchanged, and only
        // one step is followed.
        for (NumberingEntry abstractNum : abstractNums.values()) {
            //     <w:abstractNum w:abstractNumId="?">
            //       <w:numStyleLink w:val="?" />
            Element numStyleLink = Util.findDescendant(
                abstractNum.element, name_w_numStyleLink, false);
            if (numStyleLink == null) continue;

            String styleId = getVal(numStyleLink, null);
            if (styleId == null) continue;

            Style style = getStyle("ns", styleId, null);
            if (style == null) continue;

            // Replace the <w:abstractNum> by the one referenced by the
            // <w:num> of the numbering style.
            String numId = style.get("-ms-numId");
            if (numId == null) continue;
            
            NumberingEntry num = nums.get(numId);
            if (num == null) continue;
            
            NumberingEntry override = abstractNums.get(num.abstractNumId);
            if (override == null) continue;

            abstractNum.element = override.element;
        }
    }

    private void addAbstractNum(String abstractNumId, Element abstractNum)
    {
        // Each w:lvl with w:ilvl in 0..9 becomes "an-{abstractNumId}-{ilvl}", e.g. "an-2-0".
        // createNumbering drops a level that has neither text nor a picture bullet.
        for (Node child = abstractNum.getFirstChild(); 
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) continue;

            Element lvl = (Element) child;
            if (lvl.getName() != name_w_lvl) continue;

            String ilvl = Util.checkIntAttribute(lvl, name_w_ilvl, 0, 9);
            if (ilvl == null) continue;

            String styleName = joinStyleName("an", abstractNumId, ilvl);
            addNumbering(styleName, null, lvl);
        }
    }

    private Numbering addNumbering(String styleName, Numbering defaultNum, Element patchNum)
    {
        // Returns null and stores nothing when createNumbering finds the level empty.
        Numbering numbering = createNumbering(
            styleName, defaultNum, patchNum); 

        if (numbering != null) {
            styles.put(styleName, numbering);
        }
        return numbering;
    }

    private Numbering createNumbering(String styleName, Numbering defaultNum, Element patchNum)
    {        
        // The result starts as a copy of defaultNum's three maps, and the patch then overrides
        // them. w:pPr feeds paragraphProps (the "pn-" rule), w:rPr feeds propsBefore (the
        // ":before" rule), and every other child goes to props.
        Numbering numbering = new Numbering(styleName);

        if (defaultNum != null) {
            numbering.props.putAll(defaultNum.props);
            numbering.propsBefore.putAll(defaultNum.propsBefore);
            numbering.paragraphProps.putAll(defaultNum.paragraphProps);
        }

        if (patchNum != null) {
            for (Node child = patchNum.getFirstChild();
                 child != null;
                 child = child.getNextSibling()) {
                if (child.getType() != Node.Type.ELEMENT) continue;
                
                // Children other than pPr and rPr, such as w:start, w:numFmt or w:lvlText, are
                // themselves the bound elements, so each is parsed directly. traverse would look
                // at their children instead.
                Element child_ = (Element) child;
                Name name = child_.getName();

                if (name == name_w_pPr) {
                    traverse(child_, numbering.paragraphProps);
                } else if (name == name_w_rPr) {
                    traverse(child_, numbering.propsBefore);
                } else {
                    // NOTE: not traverse(...)
                    parse(child_, numbering.props);
                }
            }
        }

        // Discard empty numberings.
        if (numbering.get("-ms-lvlText") == null &&
            numbering.get("-ms-lvlPicBullet") == null) {

            // A level with neither text nor picture bullet, e.g. one holding only w:start, yields
            // null. A copy of defaultNum keeps the inherited lvlText and so survives.
            numbering = null;
        }
        
        return numbering;
    }
    
    private void addNum(String numId, String abstractNumId, Element abstractNum)
    {
        // Make sure there is a <w:lvlOverride> for each level.
        for (int ilvl = 0; ilvl <= 9; ++ilvl) {
            // The element passed in is the w:num from the nums map. For each of the ten levels
            // 0..9 this loop makes sure a w:lvlOverride exists, changing the document: an empty
            // override gets w:startOverride with w:val "0", and a missing level gets a bare
            // w:lvlOverride carrying only w:ilvl.
            Element lvlOverride = findLvlOverride(abstractNum, ilvl);

            if (lvlOverride != null) {
                // An empty override thus becomes a restart to 0, which doAddNum stores as restart
                // value -1, with no "n-" rule for that level.
                if (lvlOverride.getChildElementCount() == 0) {
                    Element startOverride = new Element(name_w_startOverride);
                    lvlOverride.appendChild(startOverride);
                    startOverride.putAttribute(name_w_val, "0"); 
                }
            } else {
                // A bare override has neither w:startOverride nor w:lvl, so doAddNum copies the
                // abstract level unchanged into "n-{numId}-{ilvl}".
                lvlOverride = new Element(name_w_lvlOverride);
                
                abstractNum.appendChild(lvlOverride);
                lvlOverride.putAttribute(name_w_ilvl, Integer.toString(ilvl)); 
            }
        }

        // Every w:lvlOverride becomes a rule, including those just appended.
        for (Node child = abstractNum.getFirstChild(); 
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) continue;

            Element child_ = (Element) child;
            if (child_.getName() != name_w_lvlOverride) continue;

            doAddNum(numId, abstractNumId, child_);
        }
    }

    private Element findLvlOverride(Element abstractNum, int ilvl)
    {
        // Returns the first w:lvlOverride whose w:ilvl equals the level, or null when none
        // matches.
        for (Node child = abstractNum.getFirstChild(); 
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) continue;

            Element child_ = (Element) child;
            if (child_.getName() == name_w_lvlOverride &&
                child_.getIntAttribute(name_w_ilvl, 0, 9, -1) == ilvl) {

                return child_;
            }
        }
        
        return null;
    }

    private void doAddNum(String numId, String abstractNumId, Element lvlOverride)
    {
        // An override whose w:ilvl is not an integer in 0..9 is ignored.
        String ilvl = Util.checkIntAttribute(lvlOverride, name_w_ilvl, 0, 9);
        if (ilvl == null) return;

        String styleName = joinStyleName("n", numId, ilvl);

        //     <w:lvlOverride w:ilvl="?">
        //       <w:startOverride w:val="?"/>
        Element startOverride = Util.findDescendant(
            lvlOverride, name_w_startOverride, false);

        // With a w:startOverride the level gets only a restart rule "rn-{numId}-{ilvl}" and the
        // method returns, so no "n-" rule is built even if a w:lvl is also present.
        if (startOverride != null) {
            // Integer.MAX_VALUE is the fallback passed for w:val. When it comes back, no restart
            // rule is stored, but the method still returns.
            int restartValue = startOverride.getIntAttribute(
                name_w_val, Integer.MAX_VALUE); 

            // Add a "r"-prefixed style which records the restart value.
            if (restartValue != Integer.MAX_VALUE) {
                String name = "r" + styleName;
                Style restartStyle = new Style(name);
                restartStyle.props.put("-ms-abstractNumId", abstractNumId);
                // Stores one less than the override, e.g. w:val "3" gives "2", which is the number
                // parseStyleProps writes after the counter name in counter-reset.
                restartStyle.props.put("-w2x-restart-value", Integer.toString(restartValue - 1));

                styles.put(restartStyle.name, restartStyle);
            }

            return;
        }

        // Without a restart, the rule starts as a copy of the abstract level
        // "an-{abstractNumId}-{ilvl}". A level the abstract definition lacks produces nothing.
        Numbering defaultNum = (Numbering) getStyle("an", abstractNumId, ilvl);
        if (defaultNum == null) return;

        //     <w:lvlOverride w:ilvl="?">
        //       <w:lvl w:ilvl="?">
        Element lvl = Util.findDescendant(lvlOverride, name_w_lvl, false);
        Numbering num = addNumbering(styleName, defaultNum, lvl);

        if (num != null) {
            // -ms-lvlOverride marks levels whose definition a w:lvl replaced. finishNumberings and
            // resolveStartOverride treat only unmarked levels as interchangeable copies of the
            // abstract level.
            num.props.put("-ms-abstractNumId", abstractNumId);
            if (lvl != null) num.props.put("-ms-lvlOverride", ilvl);
        }
    }

    // Associates each restart style with the numbering whose counter
    // it resets, creating such numbering when needed.
    private void resolveStartOverride()
    {
        // Pairs each restart rule with the counter it resets. That counter is either an existing
        // "n-" rule for the same abstract definition and level without a level override, or a new
        // copy of the abstract level.
        ArrayList<Numbering> custom = new ArrayList<>();

        // Generated names count up from 1000 plus the current number of rules. For example, with
        // 250 rules the first copy is "n-1250-{level}" and the next "n-1251-{level}".
        int uniqueId = 1000 + styles.size();

        for (Style style : styles.values()) {
            // Restart rules are the "rn-" entries made by doAddNum. Testing this prefix also keeps
            // "n-" rules from matching here.
            if (!style.name.startsWith("rn-")) continue;

            String abstractNumId = style.get("-ms-abstractNumId");
            if (abstractNumId == null) continue;

            // level suffix, e.g. "-0"
            String suffix = null;
            {
                // The level suffix keeps its dash, e.g. "rn-7-2" gives "-2". Levels are a single
                // digit, so "-2" cannot match "-12".
                int dash = style.name.lastIndexOf('-'); 
                if (dash >= 0) suffix = style.name.substring(dash);
            }
            if (suffix == null) continue;

            // Is there a numbering with the same abstractNumId and level
            // and no level override?
            boolean found = false;

            // The first match in HashMap iteration order is taken, and that order is unspecified
            // when several w:num share the abstract definition. The chosen name is stored in
            // -w2x-restart-counter.
            for (Style style_ : styles.values()) {
                if (!style_.name.startsWith("n-")) continue;
                if (!style_.name.endsWith(suffix)) continue;

                if (abstractNumId.equals(style_.get("-ms-abstractNumId")) &&
                    style_.get("-ms-lvlOverride") == null) {

                    style.put("-w2x-restart-counter", style_.name);
                    found = true;
                    break;
                }
            }
            if (found) continue;
        
            // Looks up the abstract level by its full name, e.g. "an-3-2" for abstract definition
            // 3 and suffix "-2".
            Numbering defaultNum = (Numbering) getStyle("an-" + abstractNumId + suffix);
            if (defaultNum == null) return;

            // add a new Numbering copied from the abstract one
            String name = "n-" + Integer.toString(
                uniqueId + custom.size()) + suffix;
            // The copy carries no level-override marker and records the abstract ID, so
            // finishNumberings groups it with other plain copies.
            Numbering cpNum = createNumbering(name, defaultNum, null);
            if (cpNum != null) {
                cpNum.props.put("-ms-abstractNumId", abstractNumId);
                custom.add(cpNum);

                style.put("-w2x-restart-counter", name);
            }
        }

        // Copies are added only after the loop, because putting into styles while iterating its
        // values would break the iteration.
        for (Numbering cpNum : custom) styles.put(cpNum.name, cpNum);
    }

    private void finishStyles()
    {
        // The order matters. inheritNumId fills unknown numIds before resolveNumLevel fills
        // unknown levels. resolveNumLevel reads "an-" rules that finishNumberings then removes.
        // inheritStyleProps needs the final "n-" names in -ms-numPr.
        inheritNumId();
        resolveNumLevel();
        finishNumberings();
        inheritStyleProps();

        for (Style style : styles.values()) {
            // Runs on the flattened rules, so it sees an exact line height and an inherited font
            // size together.
            fixLineHeight(style);
        }
    }

    private void inheritNumId()
    {
        // Handles only markers such as "n-_-1" or "n-_-?p-H". parse_w_numPr writes them for a
        // paragraph style whose w:numPr has an ilvl but no numId.
        for (Style style : styles.values()) {
            // numPr having an ilvl but no numId
            String target = style.props.get("-ms-numPr");
            if (target == null) continue;
            if (!target.startsWith("n-_-")) continue;
 
            // Find the numId in the base styles.
            String source = null;
            String basedOn = style.props.get("-w2x-base-style-name");

            // Walks the basedOn chain until a base has a -ms-numPr with a real numId. Reaching an
            // undefined base or the end of the chain leaves the marker in place.
            do {
                if (basedOn == null) break;

                Style basedOn_ = styles.get(basedOn);
                if (basedOn_ == null) break;

                source = basedOn_.props.get("-ms-numPr");
                if (source != null && source.startsWith("n-_-")) source = null;
                if (source != null) break;

                basedOn = basedOn_.props.get("-w2x-base-style-name");
            } while (true);
            if (source == null) continue;
            
            // -ms-numPr = n-<numId>-<ilvl>

            int sep = source.indexOf("-", 2);
            // sep is the dash after the numId. Example: source "n-5-0" and target "n-_-2":
            // indexOf("-", 2) is 3, so "n-5-" plus target.substring(4), which is "2", gives
            // "n-5-2". A target "n-_-?p-H" becomes "n-5-?p-H" for resolveNumLevel.
            if (sep >= 0) {
                source = source.substring(0, sep + 1) + target.substring(4);

                style.props.put("-ms-numPr", source);
            }
        }
    }

    private void resolveNumLevel()
    {
        for (Style style : styles.values()) {
            // Handles the "-?" markers that parse_w_numPr writes when a paragraph style's w:numPr
            // has no ilvl. Values without "-?" are already resolved and left as they are.
            String numPr = style.props.get("-ms-numPr");
            if (numPr == null) continue;

            int sep = numPr.indexOf("-?");
            if (sep < 0) continue; // already resolved

            // The value is removed first; one of the two branches below always puts a resolved
            // value back.
            style.props.remove("-ms-numPr");

            boolean resolved = false;

            // The level of the abstract numbering which references
            // this paragraph style.
            String abstractName = abstractNumForStyle(numPr.substring(sep + 2));

            // The text after "-?" is the paragraph class, e.g. "p-H". The abstract level whose
            // w:pStyle names that style supplies the level.
            if (abstractName != null) {
                int[] info = new int[2];
                // When splitName succeeds and info[1] is not negative, that number replaces the
                // marker, so "n-5-?p-H" becomes "n-5-" followed by it.
                if (Numbering.splitName(abstractName, info)) {
                    if (info[1] >= 0) {
                        numPr = numPr.substring(0, sep + 1) + Integer.toString(info[1]);
                        style.props.put("-ms-numPr", numPr);
                        resolved = true;
                    }
                }
            }

            // Otherwise, assume ilvl 0.
            if (!resolved) {
                // Falls back to level 0, e.g. "n-5-?p-H" becomes "n-5-0". An unresolved "_" numId
                // stays, giving "n-_-0".
                String temp = numPr.substring(0, sep + 1) + "0";
                style.props.put("-ms-numPr", temp);
            }
        }
    }

    // Returns the name of the first abstract numbering "an-*" whose
    // level references paragraph style pStyleName.
    private String abstractNumForStyle(String pStyleName)
    {
        // Strips the two-character prefix and compares the rest with each "an-" rule's
        // -ms-lvl-pStyle. When several levels name the same style, the one returned depends on
        // HashMap order.
        pStyleName = pStyleName.substring(2); // remove "p-" prefix

        for (Style style : styles.values()) {
            if (!style.name.startsWith("an-")) continue;
            String pStyleName_ = style.get("-ms-lvl-pStyle");
            if (pStyleName_ != null && pStyleName.equals(pStyleName_)) {
                return style.name;
            }
        }

        return null;
    }
    
    private void finishNumberings()
    {
        // abstract numbering level -> numberings without level override
        HashMap<String,String[]> maps = new HashMap<>();

        // The "an-" and "ns-" rules are removed through the iterator's own remove, so the loop can
        // continue. Each "n-" rule gets finishTranslation with the full map.
        for (Iterator<Style> it = styles.values().iterator(); it.hasNext(); ) {
            Style style = it.next();
        
            String name = style.name;
            if (name.startsWith("an-") || name.startsWith("ns-")) {
                it.remove();
            } else if (name.startsWith("n-")) {
                Numbering num = (Numbering) style;
                num.finishTranslation(styles);

                // Only unmarked levels are grouped, under the key "an-{abstractNumId}-{level}",
                // since they are copies of the same abstract level.
                if (!num.props.containsKey("-ms-lvlOverride")) {
                    StringBuilder sb = new StringBuilder("an-");
                    sb.append(num.props.get("-ms-abstractNumId"));
                    sb.append('-');
                    sb.append(Integer.toString(num.getLevel()));
                    name = sb.toString();

                    String[] values = maps.get(name);
                    if (values == null) {
                        values = new String[]{num.name};
                    } else {
                        values = ArrayUtil.append(values, num.name);
                    }
                    maps.put(name, values);
                }
            }
        }

        equivalentNumberingNames = new HashMap<>();

        for (String[] values : maps.values()) {
            int len = values.length;
            if (len > 1) {
                // Names are sorted as strings and the first one represents the group. Example:
                // "n-10-0" and "n-2-0" from abstract 4, level 0: "n-10-0" sorts first, so "n-2-0"
                // maps to "n-10-0" and paragraphs of both get one shared counter class.
                Arrays.sort(values);
                String representative = values[0];

                for (int i = 1; i < len; ++i) {
                    equivalentNumberingNames.put(values[i], representative);
                }
            }
        }
    }

    private void inheritStyleProps()
    {
        // Every map is cloned first, because each style's live map is cleared, rebuilt and
        // stripped of its base marker inside the loop. The chain walk must read the original maps,
        // whatever the iteration order.
        HashMap<String,Map<String,String>> propsMap = new HashMap<>();
        for (Style style : styles.values()) {
            propsMap.put(style.name, (Map<String,String>) style.props.clone());
        }

        ArrayList<Map<String,String>> propsHierarchy = new ArrayList<>();

        for (Style style : styles.values()) {
            getPropsHierarchy(propsMap, style, propsHierarchy);
            if (propsHierarchy.size() > 0) {
                style.props.clear();

                // Maps are applied root first, so nearer styles overwrite farther ones. Tab stops
                // are merged instead: the stops gathered so far and the parent's stops are taken
                // out, the parent's map is copied in, the parent's stops go back into that shared
                // map, and the merged stops are added to the style.
                for (Map<String,String> parentProps : propsHierarchy) {
                    if (parentProps == null) continue;

                    TabStop[] prevStops = TabStop.removeFromProperties(style.props);
                    TabStop[] parentStops = TabStop.removeFromProperties(parentProps);

                    style.props.putAll(parentProps);

                    TabStop.addToProperties(parentStops, parentProps);
                    TabStop.addToProperties(TabStop.merge(prevStops, parentStops), style.props);
                }
            }
            
            // Neither marker is in TEMP_PROP_NAMES, so they are removed here to keep them out of
            // the CSS. This also happens for rules that had nothing to inherit.
            style.props.remove("-w2x-linked-style-name");
            style.props.remove("-w2x-base-style-name");
        }
    }

    // The hierarchy, from the root base style to the style itself,
    // alternates the paragraph properties of the numbering (or null)
    // and the properties of the style.
    private void getPropsHierarchy(
        Map<String,Map<String,String>> propsMap, Style style,
        List<Map<String,String>> hierarchy)
    {
        // Fills hierarchy in place. It stays empty when the style has no base and is not a "p-"
        // style with a -ms-numPr. Only "p-" styles consult numbering.
        hierarchy.clear();

        Map<String,String> props = propsMap.get(style.name);

        boolean isP = style.name.startsWith("p-");
        if (!(props.containsKey("-w2x-base-style-name") ||
              (isP && props.containsKey("-ms-numPr")))) {
            return; // nothing to inherit
        }

        while (props != null) {
            // Each step inserts at the front, first the style's props and then its numbering's
            // paragraph props or null. The final list therefore reads root numbering, root props,
            // and so on down to own numbering, own props: even indexes hold numbering, odd indexes
            // hold styles.
            hierarchy.add(0, props);
    
            Numbering parentNumbering = null;

            if (isP) {
                String numPr = props.get("-ms-numPr");
                if (numPr != null) {
                    // An "n-0-" prefix means numId zero and maps to Numbering.NO_NUMBERING instead
                    // of a rule lookup. An "n-" name with no rule counts as no numbering.
                    if (numPr.startsWith("n-0-")) {
                        parentNumbering = Numbering.NO_NUMBERING;
                    } else {
                        parentNumbering = (Numbering) styles.get(numPr);
                    }
                }
            }
    
            if (parentNumbering != null) {
                hierarchy.add(0, parentNumbering.paragraphProps);
            } else {
                hierarchy.add(0, null);
            }

            String basedOn = props.get("-w2x-base-style-name");

            props = null;
            if (basedOn != null) props = propsMap.get(basedOn);
        }

        // Keep only the numbering properties closest to the style.
        boolean inheritedNumbering = false;

        // Walks the numbering slots from the style upwards and nulls every slot after the nearest
        // non-null one. Example: a style with numbering N2 based on one with N1 has N1's slot
        // nulled, so only N2's paragraph properties apply, and the style's own properties then
        // override them.
        for (int i = hierarchy.size() - 2; i >= 0; i -= 2) {
            if (inheritedNumbering) {
                hierarchy.set(i, null);
            } else if (hierarchy.get(i) != null) {
                inheritedNumbering = true;
            }
        }
    }

    private void fixLineHeight(Style style)
    {
        // Adjusts only values ending in "pt", which come from exact or at-least spacing in
        // parse_w_pPr_w_spacing. A multiple such as "1.5" is left alone.
        String lineHeight = style.props.get("line-height");
        if (lineHeight != null && lineHeight.endsWith("pt")) {
            String fontSize = style.props.get("font-size");
            lineHeight = fixedLineHeight(lineHeight, fontSize); 
            style.props.put("line-height", lineHeight);
        }
    }

    /**
     * Adjusts a line height expressed in <code>pt</code>s.
     *
     * @param lineHeight <code>auto</code> or length in <code>pt</code>s
     * @param fontSize <code>null</code> or length in <code>pt</code>s
     * @return <code>lineHeight</code> is returned as-is when it's not an
     * absolute length specified in <code>pt</code>. 
     */
    public String fixedLineHeight(String lineHeight, String fontSize)
    {
        // When no font size is given, it falls back to the p default, then the body default, then
        // 12pt.
        if (fontSize == null) {
            Style defaultStyle = defaultStyles.get(1); // p
            if (defaultStyle != null) {
                fontSize = defaultStyle.get("font-size");
            }
        }
        if (fontSize == null) {
            Style bodyStyle = defaultStyles.get(0); // body
            if (bodyStyle != null) {
                fontSize = bodyStyle.get("font-size");
            }
        }
        if (fontSize == null) fontSize = "12pt";

        // The do/while(true) with break runs once. If either value does not end in "pt" or does
        // not parse as a number, the height is returned unchanged.
        do {
            if (lineHeight.endsWith("pt") && fontSize.endsWith("pt")) {
                boolean ok = false;
                double line = 0.0;
                double size = 0.0;
                try {
                    line = Double.parseDouble(
                        lineHeight.substring(0, lineHeight.length() - 2));

                    size = Double.parseDouble(
                        fontSize.substring(0, fontSize.length() - 2));

                    ok = true;
                } catch (NumberFormatException e) { 
                    // nevermind
                }
                if (ok) {
                    line = size + line / 2.0;
                    lineHeight = Util.formatDouble(line) + "pt";
                }
            }
            break;
        } while (true);
        
        return lineHeight;
    }    

    public Style getStyle(
        String styleClass, String styleId, String suffix)
    {
        // Null when the class or ID is null, so a missing style reference simply finds nothing.
        String name = joinStyleName(styleClass, styleId, suffix);
        if (name == null) return null;

        return getStyle(name);
    }

    // The style ID is turned into a valid CSS class name.
    public static String joinStyleName(
        String styleClass, String styleId, String suffix)
    {
        // Example: ("p", "Heading 1", null) gives "p-Heading_1", and ("tc", "Grid", "firstRow")
        // gives "tc-Grid-firstRow". Only the ID is sanitized; the class and suffix are appended as
        // given, which is how the "?" marker survives in "n-_-?p-H".
        if (styleClass == null || styleId == null) return null;

        StringBuilder sb = new StringBuilder(styleClass);
        sb.append('-');
        checkStyleId(styleId, sb);
        
        if (suffix != null) {
            sb.append('-');
            sb.append(suffix);
        }

        return sb.toString();
    }

    // Characters which are not NCName characters (and '.') are replaced
    // by '_'; no two '_' in a row are added.
    private static void checkStyleId(String styleId, StringBuilder sb)
    {
        // Example: "a..b c" gives "a_b_c": the first '.' becomes '_', the second is dropped
        // because the last output was '_', and the space becomes '_'. An ID that already contains
        // '_' absorbs an invalid character right after it.
        char lastChar = '\0';

        for (int i = 0, len = styleId.length(); i < len; ++i) {
            char ch = styleId.charAt(i);

            if (XMLText.isNCNameChar(ch) && ch != '.') {
                sb.append(ch);
                lastChar = ch;
            } else if (lastChar != '_') {
                sb.append('_');
                lastChar = '_';
            }
        }
    }

    /**
     * Default tab interval.
     */
    public double getDefaultTabStop()
    {
        // Delegates to the settings parsed in the constructor.
        return settings.getDefaultTabStop();
    }

    public String getImplicitTableStyleId()
    {
        return implicitTableStyleId;
    }

    public String getImplicitTableStyleName()
    {
        return implicitTableStyleName;
    }

    public String getImplicitParagraphStyleId()
    {
        return implicitParagraphStyleId;
    }

    public String getImplicitParagraphStyleName()
    {
        return implicitParagraphStyleName;
    }

    public String getImplicitCharacterStyleId()
    {
        return implicitCharacterStyleId;
    }

    public String getImplicitCharacterStyleName()
    {
        return implicitCharacterStyleName;
    }

    public Map<String,Style> getStyles()
    {
        // Returns the live map, so changes made through it change the rules that declareStyles
        // writes.
        return styles;
    }
    
    public Style getStyle(String name)
    {
        return styles.get(name);
    }
    
    public String getStyleProperty(Element element, String name)
    {
        // Null when the element has no class attribute.
        String className = element.getAttribute(Constants.CLASS_ATTR);
        if (className == null) return null;

        return getStyleProperty(className, name);
    }
    
    public String getStyleProperty(String className, String name)
    {
        String value = null;
        String[] classNames = XMLText.splitList(className);

        // Later classes in the attribute are tried first, and the first non-null value wins. For
        // example, for "c-A c-B", c-B's value is used when it has one. Class names with no rule
        // are skipped.
        for (int i = classNames.length - 1; i >= 0; --i) {
            String className_ = classNames[i];

            Style style = styles.get(className_);
            if (style == null) continue;

            value = style.get(name);
            if (value != null) break;
        }

        return value;
    }

    public Style getDefaultStyle(String target)
    {
        // Matches the six default rules by exact name, so "p:empty" is found only by that exact
        // target.
        for (Style style : defaultStyles) {
            if (style.name.equals(target)) return style;
        }
        
        return null;
    }
    
    public void setBodyBackground(Element rPr)
    {
        // Replaces the body background with the color resolved from rPr's theme attributes or
        // w:color. Nothing changes when no color is found or when it is the "#000000" value.
        String color = theme.getColor(
            rPr, name_w_themeColor, name_w_themeShade, name_w_themeTint, 
            name_w_color);

        if (color != null && color != "#000000") {
            Style defaultStyle = defaultStyles.get(0); // body
            if (defaultStyle != null) {
                defaultStyle.put("background-color", color);
            }
        }
    }

    public String lookupStyle(Element element, String name)
    {
        // A non-inherited CSS property is looked up on the element alone. An inherited one climbs
        // the ancestors until a value is found or the root is passed.
        String value = doLookupStyle(element, name);
        if (value == null && CSSProperties.isInherited(name)) {
            do {
                element = element.getParentElement();
                if (element == null) break;
                value = doLookupStyle(element, name);
            } while (value == null);
        }

        return value;
    }

    private String doLookupStyle(Element element, String name)
    {
        // Precedence is inline style, then class rules, then the default rule for the element's
        // local name, such as "td".
        String value;
        
        // inline style
        value = Util.getStyleProperty(element, name);
        if (value != null) return value;
        
        // class
        value = getStyleProperty(element, name);
        if (value != null) return value;
 
        // default style
        Style defaultStyle = getDefaultStyle(element.getLocalName());
        if (defaultStyle != null) {
            value = defaultStyle.get(name);
            if (value != null) return value;
        }

        return null;
    }

    // Properties which are not written to the CSS style sheet.
    private static final String[] TEMP_PROP_NAME_LIST = {
        "-ms-abstractNumId",
        "-ms-border-insideH",
        "-ms-border-insideH-color",
        "-ms-border-insideH-space",
        "-ms-border-insideH-sz",
        "-ms-border-insideV",
        "-ms-border-insideV-color",
        "-ms-border-insideV-space",
        "-ms-border-insideV-sz",
        "-ms-cnfStyle-band1Horz",
        "-ms-cnfStyle-band1Vert",
        "-ms-cnfStyle-band2Horz",
        "-ms-cnfStyle-band2Vert",
        "-ms-cnfStyle-firstCol",
        "-ms-cnfStyle-firstRow",
        "-ms-cnfStyle-lastCol",
        "-ms-cnfStyle-lastRow",
        "-ms-cnfStyle-neCell",
        "-ms-cnfStyle-nwCell",
        "-ms-cnfStyle-seCell",
        "-ms-cnfStyle-swCell",
        "-ms-lang",
        "-ms-lvlOverride",
        "-ms-lvl-pStyle",
        "-ms-numPr",
        "-ms-startOverride",
        "-ms-tblCellMar-bottom",
        "-ms-tblCellMar-left",
        "-ms-tblCellMar-right",
        "-ms-tblCellMar-top",
        "-ms-tblHeader",
        "-ms-tblLook-firstColumn",
        "-ms-tblLook-firstRow",
        "-ms-tblLook-lastColumn",
        "-ms-tblLook-lastRow",
        "-ms-tblLook-noHBand",
        "-ms-tblLook-noVBand",
        "-ms-tblStyleColBandSize",
        "-ms-tblStyleRowBandSize",
        "-w2x-restart-counter",
        "-w2x-restart-value",
    };

    /**
     * Set form of the list, used by toCSS. A property used only internally must be added to the
     * list, or toCSS writes it into the style sheet.
     */
    private static final HashSet<String> TEMP_PROP_NAMES = new HashSet<>();
    static {
        for (String name : TEMP_PROP_NAME_LIST) {
            TEMP_PROP_NAMES.add(name);
        }
    }

    public Map<String,String> getTableStyleNames(String paragraphClass)
    {
        // Only "t-" classes qualify; any other class, or null, gives null. A table style with no
        // derived rules gives an empty map.
        if (paragraphClass == null ||
            !paragraphClass.startsWith("t-")) return null;

        // The remainder is already a sanitized name, so joinStyleName leaves it unchanged.
        String tableStyleId = paragraphClass.substring(2);
        HashMap<String,String> names = new HashMap<>();

        for (String prefix : TABLE_STYLE_PREFIXES) {
            boolean isEndPrefix = "tc".equals(prefix);

            for (String suffix : TABLE_STYLE_SUFFIXES) {
                String key = prefix; 
                if (suffix != null) key += "-" + suffix;
                // Key and class differ only by the table style name. From "t-Grid", key
                // "tc-firstRow" maps to "tc-Grid-firstRow", and key "tc-firstRow--bt" maps to
                // "tc-Grid-firstRow--bt". Only rules that exist are put in.
                String name = joinStyleName(prefix, tableStyleId, suffix);

                if (getStyle(name) != null) names.put(key, name);

                if (isEndPrefix) {
                    String key_ = key + "--bt";
                    String name_ = name + "--bt";
                    if (getStyle(name_) != null) names.put(key_, name_);

                    key_ = key + "--bb";
                    name_ = name + "--bb";
                    if (getStyle(name_) != null) names.put(key_, name_);

                    key_ = key + "--bl";
                    name_ = name + "--bl";
                    if (getStyle(name_) != null) names.put(key_, name_);

                    key_ = key + "--br";
                    name_ = name + "--br";
                    if (getStyle(name_) != null) names.put(key_, name_);
                }
            }
        }

        return names;
    }

    /**
     * Parses the properties of element into props and stores in
     * styleClasses the style class, the paragraph numbering class and
     * the numbering class, any of which may be <code>null</code>.
     */
    public void parseStyleProps(
        Element element, Map<String,String> props, String[] styleClasses)
    {
        // props is cleared first, so it ends up holding only this element's own properties.
        props.clear();
        traverse(element, props);

        String tagName = null;
        String styleId = null;

        Name name = element.getName();
        if (name == name_w_rPr) {
            tagName = "c";
            styleId = getVal(element, name_w_rStyle, null);
        } else if (name == name_w_pPr) {
            tagName = "p";
            styleId = getVal(element, name_w_pStyle, null);
        } else if (name == name_w_tblPr) {
            tagName = "t";
            styleId = getVal(element, name_w_tblStyle, null);
        }

        // The style ID becomes a mapped name and then a class, e.g. w:pStyle "Heading1" gives
        // "p-Heading1". An element with no style reference leaves p null and references nothing.
        String styleName = styleIdToName(styleId);
        String p = joinStyleName(tagName, styleName, null);
        if (p != null) {
            // Referencing records the first-use rank that declareStyles and addCounterResets rely
            // on.
            referenceStyle(p);

            // A table references every existing derived rule at once, including the cell border
            // variants, so all of them get declared.
            if ("t".equals(tagName)) {
                for (String prefix : TABLE_STYLE_PREFIXES) {
                    boolean isEndPrefix = "tc".equals(prefix);
                    for (String suffix : TABLE_STYLE_SUFFIXES) {
                        String tableStyle = joinStyleName(prefix, styleName, suffix);
                        if (styles.containsKey(tableStyle)) referenceStyle(tableStyle);

                        if (isEndPrefix) {
                            String borderStyle = tableStyle + "--bt";
                            if (styles.containsKey(borderStyle)) referenceStyle(borderStyle);
                            borderStyle = tableStyle + "--bb";
                            if (styles.containsKey(borderStyle)) referenceStyle(borderStyle);
                            borderStyle = tableStyle + "--bl";
                            if (styles.containsKey(borderStyle)) referenceStyle(borderStyle);
                            borderStyle = tableStyle + "--br";
                            if (styles.containsKey(borderStyle)) referenceStyle(borderStyle);
                        }
                    }
                }
            }
        }

        styleClasses[0] = p;
        styleClasses[1] = null;
        styleClasses[2] = null;

        // Only paragraph properties carry numbering, so for rPr and tblPr slots 1 and 2 stay null.
        if (name != name_w_pPr) return;

        // Removed so the numbering reference is not left in the returned properties.
        String numPr = props.remove("-ms-numPr");

        if (numPr != null) {
            // A restart rule "rn-…" exists for this level when its w:num had a w:startOverride.
            Style style = getStyle("r" + numPr); // "r" for "restart"

            if (style != null) {
                String counterStyleName = style.get("-w2x-restart-counter");

                if (counterStyleName != null) {
                    boolean alreadyReset = false;
                    // A leading "!" marks a counter which has already been reset.
                    if (counterStyleName.startsWith("!")) {
                        alreadyReset = true;
                        counterStyleName = counterStyleName.substring(1);
                    } else {
                        style.put("-w2x-restart-counter", "!" + counterStyleName);
                    }

                    String equivStyleName = equivalentNumPr(counterStyleName);
                    Numbering equivNumbering = (Numbering) getStyle(equivStyleName);

                    if (equivNumbering != null) {
                        numPrToClasses(null, equivStyleName, styleClasses);

                        if (!alreadyReset) {
                            String temp = equivNumbering.get("counter-reset");
                            if (temp == null) temp = "";
                            // Any counter-reset the numbering already has is kept, and this
                            // counter is appended to it. Example: class "n-4-0", value "2" and no
                            // existing reset give "n-4-0 2".
                            temp = temp + " " + equivStyleName + " " + style.get("-w2x-restart-value");
                            props.put("counter-reset", temp.trim());
                        }
                    }
                }
            } else {
                // Without a restart rule, the classes come from the representative of this
                // numbering's equivalence group.
                numPrToClasses(null, equivalentNumPr(numPr), styleClasses);
            }
        } else {
            // The numbering, if any, comes from the paragraph style.
            numPrToClasses(p, null, styleClasses);
        }
    }

    private void numPrToClasses(
        String paragraphStyleName, String numPr, String[] styleClasses)
    {
        // A direct numbering sets slot 1 to the "pn-" class and slot 2 to the "n-" class, but only
        // when that rule exists; a level dropped as empty gives neither.
        if (numPr != null) {
            // styleClasses[1] = "pn-..."
            // styleClasses[2] = "n-..."
            assert(numPr.equals(equivalentNumPr(numPr)));

            if (getStyle(numPr) != null) {
                styleClasses[1] = "p" + numPr;
                styleClasses[2] = numPr;
                referenceStyle(numPr);
            }
        } else {
            // Numbering inherited from the paragraph style puts the "n-" class in slot 1 and
            // leaves slot 2 null. The paragraph style already holds the numbering's paragraph
            // properties, merged by inheritStyleProps.
            if (paragraphStyleName != null) {
                Style style = getStyle(paragraphStyleName);
                if (style != null) {
                    numPr = equivalentNumPr(style.get("-ms-numPr"));
                    if (numPr != null && getStyle(numPr) != null) {
                        styleClasses[1] = numPr;
                        referenceStyle(numPr);
                    }
                }
            }
        }
    }

    private String equivalentNumPr(String styleName)
    {
        if (styleName == null) return null;

        // Maps a grouped name to its representative. An ungrouped name is returned as given, and
        // so is null.
        String eq = equivalentNumberingNames.get(styleName);
        return eq == null ? styleName : eq;
    }

    private void referenceStyle(String styleName)
    {
        // The rank is the number of names referenced before, so the first style gets 0 and a
        // repeated reference keeps its first rank.
        if (!referencedStyleNames.containsKey(styleName)) {
            referencedStyleNames.put(styleName, referencedStyleNames.size());
        }
    }

    private String getLangVal(Element parent, Name name, String defaultValue)
    {
        String lang = defaultValue;
        // Reads the language of the first matching child, or returns defaultValue when there is no
        // such child.
        Element element = Util.findDescendant(parent, name, false);
        if (element != null) {
            lang = getLangVal(element, defaultValue); 
        }
        return lang;
    }

    private String getLangVal(Element element, String defaultValue)
    {
        String lang = null;

        String val = element.getAttribute(name_w_val);
        String eastAsia = null;

        // For a non-CJK document w:val is always taken. For a CJK one, w:eastAsia wins when
        // present.
        if (alwaysUseLangVal) {
            lang = val;
        } else {
            eastAsia = element.getAttribute(name_w_eastAsia);
            if (eastAsia != null) {
                lang = eastAsia;
            } else {
                lang = val;
            }
        }

        // Ignore "x-" prefixed values.
        if (lang == null || lang.regionMatches(true, 0, "x-", 0, 2)) {
            // Values starting with "x-" in any case, e.g. "x-none", fall back to defaultValue just
            // like a missing value.
            lang = defaultValue;
        }

        return lang;
    }

    private String getVal(Element parent, Name name, String defaultValue)
    {
        String val = defaultValue;
        // Reads w:val of the named child; a missing child or attribute gives defaultValue.
        Element element = Util.findDescendant(parent, name, false);
        if (element != null) {
            val = getVal(element, defaultValue); 
        }
        return val;
    } 

    private String getVal(Element element, String defaultValue)
    {
        // The toggle parsers pass "true" here, so a bare element such as w:b with no attributes
        // counts as on.
        String val = element.getAttribute(name_w_val);
        return val == null ? defaultValue : val;
    }
    
    //--------------------------------------------------------------------
    // Parsing OOXML properties
    //--------------------------------------------------------------------

    /**
     * Parses each child element of <code>parent</code> into
     * <code>props</code>.
     */
    private void traverse(Element parent, Map<String,String> props)
    {
        // Only element children are parsed, in document order, so a later child writing the same
        // key overwrites an earlier one.
        for (Node child = parent.getFirstChild(); 
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) continue;
            parse((Element) child, props);
        }
    }
    
    private void parse(Element element, Map<String,String> props)
    {
        // Elements with no binding are ignored. A failure inside the invoked method is rethrown
        // wrapped in a RuntimeException.
        Method method = Binding.getMethod(bindingMap, element);
        if (method != null) {
            try {
                method.invoke(this, element, props);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }

    //--------------------------------------------------------------------

    // Each of these names is assigned to field "name_" + qname with ':'
    // replaced by '_'.
    private static final String[] QNAMES = new String[] {
        "w:abstractNum"        ,
        "w:abstractNumId"      ,
        "w:after"              ,
        "w:afterLines"         ,
        "w:ascii"              ,
        "w:asciiTheme"         ,
        "w:bar"                ,
        "w:basedOn"            ,
        "w:bdr"                ,
        "w:before"             ,
        "w:beforeLines"        ,
        "w:between"            ,
        "w:bottom"             ,
        "w:color"              ,
        "w:default"            ,
        "w:docDefaults"        ,
        "w:customStyle"        ,
        "w:end"                ,
        "w:endChars"           ,
        "w:eastAsia"           ,
        "w:evenHBand"          ,
        "w:evenVBand"          ,
        "w:fill"               ,
        "w:firstColumn"        ,
        "w:firstLine"          ,
        "w:firstLineChars"     ,
        "w:firstRow"           ,
        "w:firstRowFirstColumn",
        "w:firstRowLastColumn" ,
        "w:hAnsi"              ,
        "w:hAnsiTheme"         ,
        "w:hRule"              ,
        "w:hanging"            ,
        "w:hangingChars"       ,
        "w:ilvl"               ,
        "w:insideH"            ,
        "w:insideV"            ,
        "w:lang"               ,
        "w:lastColumn"         ,
        "w:lastRow"            ,
        "w:lastRowFirstColumn" ,
        "w:lastRowLastColumn"  ,
        "w:leader"             ,
        "w:left"               ,
        "w:leftChars"          ,
        "w:line"               ,
        "w:lineRule"           ,
        "w:link"               ,
        "w:lvl"                ,
        "w:lvlOverride"        ,
        "w:name"               ,
        "w:noHBand"            ,
        "w:noVBand"            ,
        "w:null"               ,
        "w:num"                ,
        "w:numId"              ,
        "w:numPicBullet"       ,
        "w:numPicBulletId"     ,
        "w:numPr"              ,
        "w:numStyleLink"       ,
        "w:oddHBand"           ,
        "w:oddVBand"           ,
        "w:pPr"                ,
        "w:pPrDefault"         ,
        "w:pStyle"             ,
        "w:pos"                ,
        "w:rPr"                ,
        "w:rPrDefault"         ,
        "w:rStyle"             ,
        "w:right"              ,
        "w:rightChars"         ,
        "w:shd"                ,
        "w:space"              ,
        "w:start"              ,
        "w:startChars"         ,
        "w:startOverride"      ,
        "w:style"              ,
        "w:styleId"            ,
        "w:sz"                 ,
        "w:tab"                ,
        "w:tblBorders"         ,
        "w:tblCellMar"         ,
        "w:tblPr"              ,
        "w:tblStyle"           ,
        "w:tblStylePr"         ,
        "w:tcBorders"          ,
        "w:tcMar"              ,
        "w:tcPr"               ,
        "w:themeColor"         ,
        "w:themeShade"         ,
        "w:themeTint"          ,
        "w:themeFill"          ,
        "w:themeFillShade"     ,
        "w:themeFillTint"      ,
        "w:tl2br"              ,
        "w:top"                ,
        "w:tr2bl"              ,
        "w:trPr"               ,
        "w:type"               ,
        "w:val"                ,
        "w:vanish"             ,
        "w:w"                  ,
    };

    /**
     * Each field is set by initialize from the QNAMES entry of the same name. The parsing code
     * compares element names to these fields with ==.
     */
    private Name name_w_abstractNum;
    private Name name_w_abstractNumId;
    private Name name_w_after;
    private Name name_w_afterLines;
    private Name name_w_ascii;
    private Name name_w_asciiTheme;
    private Name name_w_bar;
    private Name name_w_basedOn;
    private Name name_w_bdr;
    private Name name_w_before;
    private Name name_w_beforeLines;
    private Name name_w_between;
    private Name name_w_bottom;
    private Name name_w_color;
    private Name name_w_default;
    private Name name_w_docDefaults;
    private Name name_w_customStyle;
    private Name name_w_end;
    private Name name_w_endChars;
    private Name name_w_eastAsia;
    private Name name_w_evenHBand;
    private Name name_w_evenVBand;
    private Name name_w_fill;
    private Name name_w_firstColumn;
    private Name name_w_firstLine;
    private Name name_w_firstLineChars;
    private Name name_w_firstRow;
    private Name name_w_firstRowFirstColumn;
    private Name name_w_firstRowLastColumn;
    private Name name_w_hAnsi;
    private Name name_w_hAnsiTheme;
    private Name name_w_hRule;
    private Name name_w_hanging;
    private Name name_w_hangingChars;
    private Name name_w_ilvl;
    private Name name_w_insideH;
    private Name name_w_insideV;
    private Name name_w_lang;
    private Name name_w_lastColumn;
    private Name name_w_lastRow;
    private Name name_w_lastRowFirstColumn;
    private Name name_w_lastRowLastColumn;
    private Name name_w_leader;
    private Name name_w_left;
    private Name name_w_leftChars;
    private Name name_w_line;
    private Name name_w_lineRule;
    private Name name_w_link;
    private Name name_w_lvl;
    private Name name_w_lvlOverride;
    private Name name_w_name;
    private Name name_w_noHBand;
    private Name name_w_noVBand;
    private Name name_w_null;
    private Name name_w_num;
    private Name name_w_numId;
    private Name name_w_numPicBullet;
    private Name name_w_numPicBulletId;
    private Name name_w_numPr;
    private Name name_w_numStyleLink;
    private Name name_w_oddHBand;
    private Name name_w_oddVBand;
    private Name name_w_pPr;
    private Name name_w_pPrDefault;
    private Name name_w_pStyle;
    private Name name_w_pos;
    private Name name_w_rPr;
    private Name name_w_rPrDefault;
    private Name name_w_rStyle;
    private Name name_w_right;
    private Name name_w_rightChars;
    private Name name_w_shd;
    private Name name_w_space;
    private Name name_w_start;
    private Name name_w_startChars;
    private Name name_w_startOverride;
    private Name name_w_style;
    private Name name_w_styleId;
    private Name name_w_sz;
    private Name name_w_tab;
    private Name name_w_tblBorders;
    private Name name_w_tblCellMar;
    private Name name_w_tblPr;
    private Name name_w_tblStyle;
    private Name name_w_tblStylePr;
    private Name name_w_tcBorders;
    private Name name_w_tcMar;
    private Name name_w_tcPr;
    private Name name_w_themeColor;
    private Name name_w_themeShade;
    private Name name_w_themeTint;
    private Name name_w_themeFill;
    private Name name_w_themeFillShade;
    private Name name_w_themeFillTint;
    private Name name_w_tl2br;
    private Name name_w_top;
    private Name name_w_tr2bl;
    private Name name_w_trPr;
    private Name name_w_type;
    private Name name_w_val;
    private Name name_w_vanish;
    private Name name_w_w;

    // pattern, name of the parse method
    private static final String[] PARSE_SPEC = new String[] {
        "w:b"                   ,       "parse_w_b"                   ,
        "w:bdr"                 ,       "parse_w_bdr"                 ,
        "w:cantSplit"           ,       "parse_w_cantSplit"           ,
        "w:caps"                ,       "parse_w_caps"                ,
        "w:cnfStyle"            ,       "parse_w_cnfStyle"            ,
        "w:color"               ,       "parse_w_color"               ,
        "w:contextualSpacing"   ,       "parse_w_contextualSpacing"   ,
        "w:dstrike"             ,       "parse_w_dstrike"             ,

        "w:effect"              ,       "parseSimpleProperty"  ,

        "w:emboss"              ,       "parseToggleProperty"  ,
        "w:highlight"           ,       "parse_w_highlight"           ,

        "w:i"                   ,       "parse_w_i"                   ,

        "w:imprint"             ,       "parseToggleProperty"  ,
        
        "w:ind"                 ,       "parse_w_ind"                 ,
        "w:isLgl"               ,       "parse_w_isLgl"               ,
        "w:keepLines"           ,       "parse_w_keepLines"           ,
        "w:keepNext"            ,       "parse_w_keepNext"            ,

        "w:lang"                ,       "parse_w_lang"                ,
        "w:lvl/w:pStyle"        ,       "parse_w_lvl_pStyle"          ,
        "w:lvlJc"               ,       "parse_w_lvlJc"               ,
        "w:lvlPicBulletId"      ,       "parse_w_lvlPicBulletId"      ,
        "w:lvlRestart"          ,       "parse_w_lvlRestart"          ,
        "w:lvlText"             ,       "parse_w_lvlText"             ,
        "w:noWrap"              ,       "parse_w_noWrap"              ,
        "w:numFmt"              ,       "parse_w_numFmt"              ,
        "w:numPr"               ,       "parse_w_numPr"               ,
        "w:outline"             ,       "parseToggleProperty"  ,
        "w:outlineLvl"          ,       "parse_w_outlineLvl"          ,
        "w:pBdr"                ,       "parseBorders"                ,
        "w:pPr/w:jc"            ,       "parse_w_pPr_w_jc"            ,
        "w:pPr/w:spacing"       ,       "parse_w_pPr_w_spacing"       ,
        "w:pageBreakBefore"     ,       "parse_w_pageBreakBefore"     ,

        "w:position"            ,       "parse_w_position"            ,

        "w:rFonts"              ,       "parse_w_rFonts"              ,

        "w:shadow"              ,       "parseToggleProperty"  ,
        "w:shd"                 ,       "parse_w_shd"                 ,
        "w:smallCaps"           ,       "parse_w_smallCaps"           ,
        "w:start"               ,       "parse_w_start"               ,
        "w:strike"              ,       "parse_w_strike"              ,
        "w:suff"                ,       "parse_w_suff"                ,

        "w:suppressAutoHyphens" ,       "parse_w_suppressAutoHyphens" ,

        "w:sz"                  ,       "parse_w_sz"                  ,
        "w:tabs"                ,       "parse_w_tabs"                ,
        "w:tblBorders"          ,       "parseBordersNoPadding"       ,
        "w:tblCellMar"          ,       "parse_w_tblCellMar"          ,
        "w:tblHeader"           ,       "parse_w_tblHeader"           ,

        "w:tblInd"              ,       "parse_w_tblInd"              ,

        "w:tblLayout"           ,       "parse_w_tblLayout"           ,
        "w:tblLook"             ,       "parse_w_tblLook"             ,
        "w:tblPr/w:jc"          ,       "parse_w_tblPr_w_jc"          ,
        "w:tblPr/w:tblCellSpacing", 
                                        "parse_w_tblPr_w_tblCellSpacing",
        "w:tblStyleColBandSize" ,       "parse_w_tblStyleColBandSize" ,
        "w:tblStyleRowBandSize" ,       "parse_w_tblStyleRowBandSize" ,
        "w:tblW"                ,       "parse_w_tblW"                ,
        "w:tcBorders"           ,       "parseBordersNoPadding"       ,
        "w:tcMar"               ,       "parse_w_tcMar"               ,

        "w:tcW"                 ,       "parse_w_tcW"                 ,

        "w:textAlignment"       ,       "parse_w_textAlignment"       ,
        
        "w:textDirection"       ,       "parseSimpleProperty"  ,

        "w:trHeight"            ,       "parse_w_trHeight"            ,

        "w:u"                   ,       "parse_w_u"                   ,
        "w:vAlign"              ,       "parse_w_vAlign"              ,

        // hidden
        "w:vanish"              ,       "parse_w_vanish"              ,

        "w:vertAlign"           ,       "parse_w_vertAlign"           ,
        "w:widowControl"        ,       "parse_w_widowControl"        ,

        "w:wordWrap"            ,       "parse_w_wordWrap"            ,
    };

    /**
     * Built per instance by initialize and read by parse; its keys are compared by identity.
     */
    private IdentityHashMap<Name,Binding[]> bindingMap;
    
    private void parse_w_b(Element rPr, Map<String,String> props)
    {
        // b (Bold)
        String val = getVal(rPr, "true"); // shortcut
        // Any value parseBoolean rejects, e.g. "0", writes an explicit "normal", which overrides a
        // bold base style when rules are flattened.
        props.put("font-weight", parseBoolean(val) ? "bold" : "normal");
    }

    private static boolean parseBoolean(String val)
    {
        // Case-sensitive. Anything other than these three values, null included, is false.
        return "true".equals(val) ||
               "1".equals(val) ||
               "on".equals(val);
    }

    private void parse_w_bdr(Element rPr, Map<String,String> props) 
    {
        // bdr (Text Border)
        Border border = parseBorder(rPr);
        if (border == null) return;
    
        // 15 is the sum of the side bits used in parseBorders (top 1, right 2, bottom 4, left 8),
        // so the text border applies to all four sides.
        border.toCSS(15, props); // all sides
    }

    private Border parseBorder(Element element) 
    {
        return parseBorder(element, true);
    }
    
    private Border parseBorder(Element element, boolean hasSpace) 
    {
        String val = element.getAttribute(name_w_val);
        // A border element without w:val yields no border.
        if (val == null) return null;

        String style, border_val = null;

        // Values with a CSS equivalent are used directly. The others get the nearest CSS style and
        // keep the original value in border_val; an unknown value becomes solid with the original
        // kept.
        if ("single".equals(val)){
            style = "solid";

        } else if ("nil".equals(val)) {
            style = "none";

        } else if ("none".equals(val)     ||
                   "dotted".equals(val)   ||
                   "dashed".equals(val)   ||
                   "double".equals(val)   ||
                   "inset".equals(val)    ||
                   "outset".equals(val)) {
            style = val;

        } else if ("dotDash".equals(val)      ||
                   "dotDotDash".equals(val)   ||
                   "dashSmallGap".equals(val) ||
                   "dashDotStroked".equals(val)) {
            style = "dashed";
            border_val = val;

        } else if ("thinThickSmallGap".equals(val)    ||
                   "thickThinSmallGap".equals(val)    ||
                   "thinThickMediumGap".equals(val)   ||
                   "thickThinMediumGap".equals(val)   ||
                   "thinThickLargeGap".equals(val)    ||
                   "thickThinLargeGap".equals(val)) {
            style = "double";
            border_val = val;

        } else if ("threeDEmboss".equals(val)) {
            style = "ridge";
            border_val = val;

        } else if ("threeDEngrave".equals(val)) {
            style = "groove";
            border_val = val;

        } else {
            style = "solid";
            border_val = val;
        }
    
        String width = element.getAttribute(name_w_sz);
        // w:sz counts eighths of a point in WordprocessingML, hence the divisor 8, so sz "12" is
        // 1.5pt. w:space is in points, hence the divisor 1.
        if (width != null) width = Util.parsePt(width, 8);

        String color = theme.getColor(
            element, name_w_themeColor, name_w_themeShade, 
            name_w_themeTint, name_w_color);

        String space = null;
        if (hasSpace) {
            space = element.getAttribute(name_w_space);
            if (space != null) space = Util.parsePt(space, 1);
        }

        return new Border(style, border_val, width, color, space);
    }

    private void parse_w_caps(Element rPr, Map<String,String> props)
    {
        // caps (Display All Characters As Capital Letters)
        String val = getVal(rPr, "true");
        props.put("text-transform", 
                  parseBoolean(val) ? "uppercase" : "none");
    }

    private void parse_w_color(Element rPr, Map<String,String> props)
    {
        // Text Color
        String color = theme.getColor(
            rPr, name_w_themeColor, name_w_themeShade, name_w_themeTint, 
            name_w_val);

        if (color != null) props.put("color", color);
    }

    private void parse_w_dstrike(Element rPr, Map<String,String> props)
    {
        // dstrike (Double Strikethrough)
        String val = getVal(rPr, "true"); // shortcut

        props.put("text-decoration", 
                  parseBoolean(val) ? "line-through" : "none");

        // The marker is added whatever the value. It is not in TEMP_PROP_NAMES, so it is written
        // to the CSS.
        props.put("-ms-dstrike", "true");
    }

    private void parse_w_highlight(Element rPr, Map<String,String> props)
    {
        // highlight (Highlighting)
        String color = theme.getColor(rPr, null, null, null, name_w_val);

        if (color != null) props.put("background-color", color);
    }

    private void parse_w_i(Element rPr, Map<String,String> props)
    {
        // i (Italics)
        String val = getVal(rPr, "true"); // shortcut
        props.put("font-style", parseBoolean(val) ? "italic" : "normal");
    }

    private void parse_w_lang(Element rPr, Map<String,String> props)
    {
        // Language
        String lang = getLangVal(rPr, null);
        // Stored as -ms-lang, a temporary property that getLang and setDefaultLang read back and
        // that is never written to CSS.
        if (lang != null) props.put("-ms-lang", lang);
    }

    private void parse_w_position(Element rPr, Map<String,String> props)
    {
        // position (Vertical Positioning)
        String val = getVal(rPr, null); // shortcut
        if (val == null) return;

        // w:position is in half-points, so parsePt gets 2; a value of 6 raises the text by 3pt.
        String position = Util.parsePt(val, 2);
        if (position == null) return;

        props.put("vertical-align", position);
    }

    private void parse_w_rFonts(Element rPr, Map<String,String> props)
    {
        // rFonts (Run Fonts)
        String val = theme.getFontFamily(
            rPr, name_w_hAnsiTheme, name_w_hAnsi);

        // The high-ANSI font is preferred, and the ASCII font is used only when no high-ANSI font
        // resolves.
        if (val == null) {
            val = theme.getFontFamily(
                rPr, name_w_asciiTheme, name_w_ascii);
        }

        if (val != null) props.put(
            "font-family", StringUtil.quoteArgument(val));
    }

    private void parse_w_shd(Element rPr, Map<String,String> props)
    {
        // shd (Shading)
        String style = getVal(rPr, null); // shortcut
        if (style == null) return;

        // the color of the pattern
        String foregroundColor = theme.getColor(
            rPr, name_w_themeColor, name_w_themeShade, 
            name_w_themeTint, name_w_color);

        // A missing pattern color or fill becomes "#000000", which the branches below turn into
        // transparent or "auto".
        if (foregroundColor == null) foregroundColor = "#000000";
        
        // the fill color
        String backgroundColor = theme.getColor(
            rPr, name_w_themeFill, name_w_themeFillShade, 
            name_w_themeFillTint, name_w_fill);

        if (backgroundColor == null) backgroundColor = "#000000";
        
        boolean done = false;
        int pct = -1;

        // solid fills the background with the pattern color. clear and nil use the fill color, or
        // transparent when no fill was found.
        if ("solid".equals(style)) {
            props.put("background-color", foregroundColor);
            done = true;

        } else if ("clear".equals(style) || "nil".equals(style)) {
            props.put("background-color", 
                      backgroundColor == "#000000" ? "transparent" : backgroundColor);
            done = true;

        } else if (style.startsWith("pct")) {
            // Black pattern on a white or automatic fill: a shade of gray.
            if ((foregroundColor == "#000000" || 
                 "#000000".equals(foregroundColor))
                && 
                (backgroundColor == "#000000" || 
                 "#FFFFFF".equals(backgroundColor))) {

                 // A black pattern on a white or unspecified fill becomes a gray. Example: pct25
                 // gives (100 − 25) × 255 / 100 = 191, hex BF, so "#BFBFBF". pct95 gives 12, hex
                 // "C", padded to "0C".
                 pct = parsePct(style);
                 if (pct > 0) {
                     String hex = Integer.toHexString(
                         (100 - pct) * 255 / 100).toUpperCase();

                     if (hex.length() < 2) hex = "0" + hex;
                
                     StringBuilder sb = new StringBuilder();
                     sb.append('#');
                     sb.append(hex);
                     sb.append(hex);
                     sb.append(hex);

                     props.put("background-color", sb.toString());
                     done = true;
                 }
            }
        }

        if (done) return;

        // Other patterns are kept as -ms-shd properties, with "auto" for colors that were not
        // found, and the fill becomes the background.
        props.put("-ms-shd", style);
        props.put("-ms-shd-color", 
                  foregroundColor == "#000000" ? "auto" : foregroundColor);
        props.put("-ms-shd-fill", 
                  backgroundColor == "#000000" ? "auto" : backgroundColor);
 
        props.put("background-color", 
                  backgroundColor == "#000000" ? "transparent" : backgroundColor);
    }

    private static int parsePct(String val)
    {
        // Parses the digits after "pct", so "pct25" gives 25. Zero, 100 or more, and non-digits
        // give -1.
        int pct = -1;
        try {
            pct = Integer.parseInt(val.substring(3));
            if (pct <= 0 || pct >= 100) pct = -1;
        } catch (NumberFormatException e) {
            // nevermind
        }

        return pct;
    }

    private void parse_w_smallCaps(Element rPr, Map<String,String> props)
    {
        // smallCaps (Small Caps)
        String val = getVal(rPr, "true"); // shortcut
        props.put("font-variant", parseBoolean(val) ? "small-caps" : "normal");
    }

    private void parse_w_strike(Element rPr, Map<String,String> props)
    {
        // strike (Single Strikethrough)
        String val = getVal(rPr, "true"); // shortcut

        // strike, dstrike and u all write text-decoration, so within one rPr the last of them in
        // document order decides.
        props.put("text-decoration", 
                  parseBoolean(val) ? "line-through" : "none");
    }

    private void parse_w_sz(Element rPr, Map<String,String> props)
    {
        // Font Size
        String val = getVal(rPr, null); // shortcut
        if (val == null) return;

        // w:sz is in half-points, so 24 gives 12pt.
        String fontSize = Util.parsePt(val, 2);
        if (fontSize == null) return;

        props.put("font-size", fontSize);
    }

    private void parse_w_u(Element rPr, Map<String,String> props)
    {
        // u (Underline)
        String val = getVal(rPr, null); // shortcut
        if (val == null) return;

        String style, u_val = null;

        // Only single maps exactly. Other underline styles become underline, with the original
        // value kept in -ms-u.
        if ("single".equals(val)) {
            style = "underline";
        } else if ("none".equals(val)) {
            style = "none";
        } else {
            style = "underline";
            u_val = val;
        }

        props.put("text-decoration", style);

        if (u_val != null) props.put("-ms-u", u_val); 

        String color = theme.getColor(
            rPr, name_w_themeColor, name_w_themeShade, name_w_themeTint, 
            name_w_color);

        if (color != null) {
            // An underline color is kept unless it is the "#000000" value.
            if (color != "#000000") props.put("-ms-u-color", color);
        }
    }

    private void parse_w_vanish(Element rPr, Map<String,String> props)
    {
        // vanish (Hidden Text)
        String val = getVal(rPr, "true"); // shortcut
        // Only the on case writes a property; off leaves props unchanged.
        if (parseBoolean(val)) props.put("display", "none");
    }

    private void parse_w_vertAlign(Element rPr, Map<String,String> props)
    {
        // vertAlign (Subscript/Superscript Text)
        String val = getVal(rPr, null); // shortcut
        if (val == null) return;

        // Other values, such as baseline, pass through unchanged.
        if ("superscript".equals(val)) {
            val = "super";
        } else if ("subscript".equals(val)) {
            val = "sub";
        }

        props.put("vertical-align", val); 
    }

    private void parseSimpleProperty(Element element, Map<String,String> props)
    {
        String value = getVal(element, null);
        if (value == null) return;

        String name = element.getLocalName();
        // For example, a w:textDirection with w:val "tbRl" gives "-ms-textDirection: tbRl".
        // Without w:val nothing is written.
        props.put("-ms-" + name, value);
    }

    private void parseToggleProperty(Element element, Map<String,String> props)
    {
        String value = getVal(element, "true");
        String name = element.getLocalName();
        // A bare toggle such as w:emboss gives "-ms-emboss: true".
        props.put("-ms-" + name, parseBoolean(value) ? "true" : "false");
    }
    
    private void parseBorders(Element element, Map<String,String> props)
    {
        parseBorders(element, true, props);
    }
    
    private void parseBorders(
        Element element, boolean hasSpace, Map<String,String> props)
    {
        for (Node child = element.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) continue;

            Element child_ = (Element) child;
            Name name = child_.getName();

            // Each child border is converted and mapped to a side bit; start and end count as left
            // and right. Children without w:val or with an unknown name are skipped.
            Border border = parseBorder(child_, hasSpace);
            if (border == null) continue;

            int side = 0;

            if (name == name_w_left || name == name_w_start) {
                side = 8; 
            } else if (name == name_w_right || name == name_w_end) {
                side = 2;
            } else if (name == name_w_top) {
                side = 1;
            } else if (name == name_w_bottom) {
                side = 4;
            } else if (name == name_w_between) {
                side = 16;
            } else if (name == name_w_bar) {
                side = 32;
            } else if (name == name_w_insideH) {
                side = 64;
            } else if (name == name_w_insideV) {
                side = 128;
            } else if (name == name_w_tl2br) {
                side = 256;
            } else if (name == name_w_tr2bl) {
                side = 512;
            }

            if (side != 0) border.toCSS(side, props);
        }
    }

    private void parse_w_contextualSpacing(Element pPr, Map<String,String> props)
    {
        // contextualSpacing
        String val = getVal(pPr, "true");
        props.put("-ms-contextualSpacing", 
                  parseBoolean(val) ? "true" : "false");
    }

    private void parse_w_cnfStyle(Element element, Map<String,String> props)
    {
        // cnfStyle
        //    e.g. <w:cnfStyle w:val="101010101010" .../>
        // or e.g. <w:cnfStyle w:firstRow="0" w:lastRow="0" ... .../>

        String[] keys = {
            "firstRow",
            "lastRow",
            "firstCol",
            "lastCol",
            "band1Vert",
            "band2Vert",
            "band1Horz",
            "band2Horz",
            "neCell",
            "nwCell",
            "seCell",
            "swCell",
        };

        String val = getVal(element, null);
        // In the 12-character w:val form, position i maps to keys[i], so "100000000000" sets only
        // firstRow to true. A w:val of any other length is ignored.
        if (val != null && val.length() == 12) {
            for (int i = 0; i < 12; ++i) {
                char ch = val.charAt(i);
                props.put("-ms-cnfStyle-" + keys[i], (ch == '1') ? "true" : "false");
            }
        }

        // same order as keys
        Name[] names = {
            name_w_firstRow,
            name_w_lastRow,
            name_w_firstColumn,
            name_w_lastColumn,
            name_w_oddVBand,
            name_w_evenVBand,
            name_w_oddHBand,
            name_w_evenHBand,
            name_w_firstRowLastColumn,
            name_w_firstRowFirstColumn,
            name_w_lastRowLastColumn,
            name_w_lastRowFirstColumn,
        };

        // Attributes override w:val.
        for (int i = 0; i < 12; ++i) {
            // The attribute names differ from the keys: oddVBand is band1Vert, firstRowLastColumn
            // is neCell, and so on, in the same order.
            String attr = element.getAttribute(names[i]);

            if (attr != null) {
                props.put("-ms-cnfStyle-" + keys[i], 
                          parseBoolean(attr) ? "true" : "false");
            }
        }
    }

    private void parse_w_ind(Element pPr, Map<String,String> props)
    {
        // ind (Paragraph Indentation)
        // *Chars attributes have precedence over the others.

        String val1 = Util.getAnyAttribute(pPr, name_w_rightChars, name_w_endChars);
        
        // A *Chars value is in hundredths of a character and becomes em, so 200 gives 2em. A "0"
        // or missing value falls back to twips, so right "720" gives 36pt.
        if (val1 != null && !"0".equals(val1)) {
            val1 = Util.parseEm(val1, 100);
            if (val1 != null) props.put("margin-right", val1);
        } else { 
            val1 = Util.getAnyAttribute(pPr, name_w_right, name_w_end);
            if (val1 != null) {
                val1 = Util.parsePt(val1, 20);
                if (val1 != null) props.put("margin-right", val1);
            }
        }

        val1 = Util.getAnyAttribute(pPr, name_w_leftChars, name_w_startChars);
        
        if (val1 != null && !"0".equals(val1)) {
            val1 = Util.parseEm(val1, 100);
            if (val1 != null) props.put("margin-left", val1);
        } else { 
            val1 = Util.getAnyAttribute(pPr, name_w_left, name_w_start);
            if (val1 != null) {
                val1 = Util.parsePt(val1, 20);
                if (val1 != null) props.put("margin-left", val1);
            }
        }

        // A hanging indent has precedence over a first line indent.
        boolean hanging = false;

        // A non-zero hanging value sets text-indent and blocks w:firstLine, even when both are
        // present.
        val1 = pPr.getAttribute(name_w_hangingChars);
        
        if (val1 != null && !"0".equals(val1)) {
            val1 = Util.parseEm(val1, 100, true);
            if (val1 != null) {
                props.put("text-indent", val1);
                hanging = true;
            }
        } else {
            val1 = pPr.getAttribute(name_w_hanging);
            
            if (val1 != null) {
                val1 = Util.parsePt(val1, 20, true);
                if (val1 != null) {
                    props.put("text-indent", val1);
                    hanging = true;
                }
            }
        }

        if (!hanging) {
            val1 = pPr.getAttribute(name_w_firstLineChars);
            
            if (val1 != null && !"0".equals(val1)) {
                val1 = Util.parseEm(val1, 100);
                if (val1 != null) props.put("text-indent", val1);
            } else {
                val1 = pPr.getAttribute(name_w_firstLine);
                
                if (val1 != null) {
                    val1 = Util.parsePt(val1, 20);
                    if (val1 != null) props.put("text-indent", val1);
                }
            }
        }
    }

    private void parse_w_pPr_w_jc(Element pPr, Map<String,String> props)
    {
        // jc (Paragraph Alignment)
        String val = getVal(pPr, null); // shortcut
        if (val == null) return;

        String align, val_ = null;

        // both becomes justify. Values with no CSS form, e.g. distribute, render as left and are
        // kept in -ms-jc.
        if ("start".equals(val) || "left".equals(val)) {
            align = "left";

        } else if ("end".equals(val) || "right".equals(val)) {
            align = "right";

        } else if ("center".equals(val)) {
            align = "center";

        } else if ("both".equals(val)) {
            align = "justify";
            
        } else {
            align = "left";
            val_ = val;
        }
        
        props.put("text-align", align);
        
        // remember the alignments having no CSS equivalent
        if (val_ != null) props.put("-ms-jc", val_);
    }

    private void parse_w_keepLines(Element pPr, Map<String,String> props)
    {
        // keepLines (Keep All Lines On One Page)
        String val = getVal(pPr, "true"); // shortcut
        props.put("page-break-inside", parseBoolean(val) ? "avoid" : "auto");
    }

    private void parse_w_keepNext(Element pPr, Map<String,String> props)
    {
        // keepNext (Keep Paragraph With Next Paragraph)
        String val = getVal(pPr, "true"); // shortcut
        props.put("page-break-after", parseBoolean(val) ? "avoid" : "auto");
    }

    private void parse_w_pageBreakBefore(Element pPr, Map<String,String> props)
    {
        // pageBreakBefore (Start Paragraph on Next Page)
        String val = getVal(pPr, "true"); // shortcut
        props.put("page-break-before", parseBoolean(val) ? "always" : "auto");
    }

    private void parse_w_widowControl(Element pPr, Map<String,String> props)
    {
        // widowControl
        //   When "false", orphans and widows are both allowed.
        String val = getVal(pPr, "true"); // shortcut
        // Only the false case writes properties, setting both to 1.
        if (!parseBoolean(val)) {
            props.put("orphans", "1");
            props.put("widows", "1");
        }
    }

    private void parse_w_numPr(Element pPr, Map<String,String> props) 
    {
        // The element here is w:numPr. A numId that is not an integer, or an ilvl outside 0..9,
        // counts as missing.
        String numId_val = null;
        Element numId = Util.findDescendant(pPr, name_w_numId, false);
        if (numId != null) numId_val = Util.checkIntAttribute(numId, name_w_val);

        String ilvl_val = null;
        Element ilvl = Util.findDescendant(pPr, name_w_ilvl, false);
        if (ilvl != null) ilvl_val = Util.checkIntAttribute(ilvl, name_w_val, 0, 9);

        // In a paragraph style, a missing numId or ilvl may be
        // inherited or deduced later: replace it by a marker.
        if (numId_val == null || ilvl_val == null) {
            // Inside a paragraph style, the missing parts become markers: no numId gives "_" for
            // inheritNumId, and no ilvl gives "?" plus the class for resolveNumLevel, e.g. "n-_-1"
            // or "n-5-?p-H". In direct formatting the numId is required and ilvl defaults to 0,
            // giving e.g. "n-5-0". When both are missing nothing is written.
            String styleName = null;
            Element ancestor = Util.findAncestor(pPr, name_w_style);
            if (ancestor != null) {
                styleName = styleName(ancestor);
            }
            
            if (styleName == null) {
                if (numId_val == null) return;

                if (ilvl_val == null) ilvl_val = "0";

            } else {
                if (numId_val == null && ilvl_val == null) return;

                if (numId_val == null) {
                    // resolved by inheritNumId()
                    numId_val = "_";
                }
                
                // resolved by resolveNumLevel()
                if (ilvl_val == null) ilvl_val = "?" + styleName;
            }
        }

        props.put("-ms-numPr", joinStyleName("n", numId_val, ilvl_val));
    }

    private String styleName(Element style)
    {
        String name = null;

        String styleId = style.getAttribute(name_w_styleId);
        String type = style.getAttribute(name_w_type);

        // Only paragraph styles get a class. Other types give null, so a w:numPr inside them is
        // treated like direct formatting.
        if (styleId != null && "paragraph".equals(type)) {
            name = joinStyleName("p", styleIdToName(styleId), null);
        }

        return name;
    }

    private void parse_w_outlineLvl(Element pPr, Map<String,String> props)
    {
        // outlineLvl (Associated Outline Level)
        String val = getVal(pPr, null); // shortcut
        if (val == null) return;

        int outlineLvl = -1;
        try {
            outlineLvl = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            // nevermind, invalid outlineLvl
        }

        // Out-of-range or non-numeric levels are dropped. Level 9 is kept here, but toCSS skips
        // it.
        if (outlineLvl >= 0 && outlineLvl <= 9) {
            props.put("-ms-outlineLvl", Integer.toString(outlineLvl));
        }
    }

    private void parse_w_pPr_w_spacing(Element pPr, Map<String,String> props)
    {
        // spacing (Spacing Between Lines and Above/Below Paragraph)
        // *Lines attributes have precedence over the others.
        String val1 = pPr.getAttribute(name_w_afterLines);

        // A *Lines value is in hundredths of a line and becomes em, so 100 gives 1em. A "0" or
        // missing value falls back to twips, so after "240" gives 12pt.
        if (val1 != null && !"0".equals(val1)) {
            val1 = Util.parseEm(val1, 100);
            if (val1 != null) props.put("margin-bottom", val1);
        } else {
            val1 = pPr.getAttribute(name_w_after);
            if (val1 != null) {
                val1 = Util.parsePt(val1, 20);
                if (val1 != null) props.put("margin-bottom", val1);
            }
        }

        val1 = pPr.getAttribute(name_w_beforeLines);
        
        if (val1 != null && !"0".equals(val1)) {
            val1 = Util.parseEm(val1, 100);
            if (val1 != null) props.put("margin-top", val1);
        } else {
            val1 = pPr.getAttribute(name_w_before);
            if (val1 != null) {
                val1 = Util.parsePt(val1, 20);
                if (val1 != null) props.put("margin-top", val1);
            }
        }
        
        String lineRule = pPr.getAttribute(name_w_lineRule);
        if (lineRule == null) lineRule = "auto";
        
        boolean auto = "auto".equals(lineRule);

        val1 = pPr.getAttribute(name_w_line);
        if (val1 != null) {
            String lineHeight = null;

            // For the auto rule the value counts 240ths of a line and maps to 1 + value/480, so
            // 240 gives 1.5 and 360 gives 1.75. A value with a unit is first parsed by doParsePt
            // and multiplied by 20.
            if (auto) {
                // "auto" lineRule: in 240ths of a line
                double temp = Double.NaN;
                if (Util.hasUnit(val1)) {
                    temp = Util.doParsePt(val1, 1, false);
                    if (!Double.isNaN(temp)) temp *= 20;
                } else {
                    try {
                        temp = Double.parseDouble(val1);
                    } catch (NumberFormatException e) { 
                        // nevermind
                    }
                }

                if (!Double.isNaN(temp)) {
                    temp /= 240.0;
                    temp /= 2.0;

                    lineHeight = Util.formatDouble(1 + temp);
                }

            } else {
                // exact or atLeast lineRule: twips
                lineHeight = Util.parsePt(val1, 20);
            }

            // Exact and atLeast values give a pt length, which fixLineHeight later turns into the
            // font size plus half that length.
            if (lineHeight != null) {
                props.put("line-height", lineHeight);
            }
        }
    }

    private void parse_w_suppressAutoHyphens(Element pPr, Map<String,String> props)
    {
        // suppressAutoHyphens
        String val = getVal(pPr, "true"); // shortcut
        props.put("hyphens", parseBoolean(val) ? "none" : "auto");
    }

    private void parse_w_tabs(Element pPr, Map<String,String> props)
    {
        // tabs (Set of Custom Tab Stops)
        int j = 0;

        for (Node child = pPr.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) continue;
            if (((Element) child).getName() != name_w_tab) continue;

            Element tab = (Element) child;
            String align = tab.getAttribute(name_w_val);

            // A tab without w:val is left-aligned. start and end map to left and right, and other
            // values pass through unchanged.
            if (align == null) {
                align = "left";

            } else if ("start".equals(align)) {
                align = "left";

            } else if ("end".equals(align)) {
                align = "right";
            }

            String pos = tab.getAttribute(name_w_pos);
            if (pos != null) {
                pos = Util.parsePt(pos, 20);
            }

            // Tabs whose position does not parse are skipped without using up an index, so the
            // keys stay consecutive: -ms-tab0, -ms-tab1, and so on.
            if (pos != null) {
                String leader = tab.getAttribute(name_w_leader);
            
                String key = "-ms-tab" + Integer.toString(j++);

                props.put(key, align);
                props.put(key + "-pos", pos);
                if (leader != null) props.put(key + "-leader", leader);
            }
        }
    }
    
    private void parse_w_textAlignment(Element pPr, Map<String,String> props)
    {
        // textAlignment
        String val = getVal(pPr, null); // shortcut
        if (val == null) return;

        props.put("-ms-textAlignment", val);
    }

    private void parse_w_wordWrap(Element pPr, Map<String,String> props)
    {
        // wordWrap
        String val = getVal(pPr, "true"); // shortcut
        // w:wordWrap false allows lines to break inside words.
        props.put("word-wrap", parseBoolean(val) ? "normal" : "break-word");
    }

    private void parseBordersNoPadding(Element element, Map<String,String> props)
    {
        parseBorders(element, false, props);
    }

    private void parse_w_tcW(Element tcPr, Map<String,String> props) 
    {
        // Table Cell Width
        String w = parseLength(tcPr);
        // A zero width in any form ("0", "0pt" or "0%") is not written.
        if (w != null && !"0".equals(w) && !"0pt".equals(w) && !"0%".equals(w)) {
            props.put("width", w);
        }
    }

    private String parseLength(Element element)
    {
        return parseLength(element, false);
    }
    
    private String parseLength(Element element, boolean tblW)
    {
        // A missing w:type means twips. nil gives "0", and any type other than dxa or pct, such as
        // auto, gives null.
        String type = element.getAttribute(name_w_type);
        if (type == null) {
            type = "dxa";
        }
        if ("nil".equals(type)) return "0";

        String w = element.getAttribute(name_w_w);
        if (w == null) return null;

        if ("dxa".equals(type)) {
            // twips
            w = Util.parsePt(w, 20);
 
        } else if ("pct".equals(type)) {
            boolean percent = false;
            // A trailing '%' marks a plain percent. In w:tblW only, a bare number counts fiftieths
            // of a percent, so 5000 gives 100%.
            if (w.endsWith("%")) {
                percent = true;
                w = w.substring(0, w.length() - 1);
            }

            double val;
            try {
                val = Double.parseDouble(w);
            } catch (NumberFormatException e) {
                // nevermind
                return null;
            }

            // In w:tblW, a value without '%' is in fiftieths of a percent.
            if (!percent && tblW) val = val / 50.0;

            w = Util.formatDouble(val) + "%";

        } else {
            w = null;
        }

        return w;
    }

    private void parse_w_noWrap(Element tcPr, Map<String,String> props)
    {
        // noWrap
        String val = getVal(tcPr, "true"); // shortcut
        props.put("white-space", parseBoolean(val) ? "nowrap" : "normal");
    }

    private void parse_w_tcMar(Element tcMar, Map<String,String> props)
    {
        // Table Cell Margins
        for (Node child = tcMar.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) continue;

            Element child_ = (Element) child;

            Name name = child_.getName();
            String length = parseLength(child_);
            if (length == null) continue;

            String propName = null;

            // start and end count as left and right; other children are skipped.
            if (name == name_w_left || name == name_w_start) {
                propName = "padding-left"; 
            } else if (name == name_w_right || name == name_w_end) { 
                propName = "padding-right"; 
            } else if (name == name_w_top) { 
                propName = "padding-top"; 
            } else if (name == name_w_bottom) { 
                propName = "padding-bottom"; 
            }
            if (propName != null) props.put(propName, length);
        }
    }

    private void parse_w_vAlign(Element element, Map<String,String> props)
    {
        // vAlign (Table Cell Vertical Alignment)
        String val = getVal(element, null);
        String verticalAlign = null;

        // center becomes middle; both and unknown values set nothing.
        if ("top".equals(val) || "bottom".equals(val)) {
            verticalAlign = val;
        } else if ("center".equals(val)) {
            verticalAlign = "middle";
        }
        if (verticalAlign != null) props.put("vertical-align", verticalAlign);
    }

    private void parse_w_cantSplit(Element trPr, Map<String,String> props)
    {
        // cantSplit (Table Row Cannot Break Across Pages)
        String val = getVal(trPr, "true"); // shortcut
        props.put("page-break-inside", parseBoolean(val) ? "avoid" : "auto");
    }

    private void parse_w_tblHeader(Element trPr, Map<String,String> props)
    {
        // tblHeader (Repeat Table Row on Every New Page)
        String val = getVal(trPr, "true");

        // Stored only when on, as a temporary property that is not written to CSS.
        if (parseBoolean(val)) props.put("-ms-tblHeader", "true");
    }

    private void parse_w_trHeight(Element trPr, Map<String,String> props)
    {
        // Table Row Height
        String hRule = trPr.getAttribute(name_w_hRule);
        String val = getVal(trPr, null); // shortcut

        // Without w:hRule, a "0" height means auto and anything else means at-least. auto or "0"
        // writes nothing; otherwise the twips become a height, so 400 gives 20pt.
        if (hRule == null) {
            hRule = "0".equals(val) ? "auto" : "atLeast";
        }
        
        if ("auto".equals(hRule) || "0".equals(val)) {
            return;
        }

        if (val != null) val = Util.parsePt(val, 20);

        if (val != null) props.put("height", val);
    }

    private void parse_w_tblPr_w_jc(Element tblPr, Map<String,String> props)
    {
        // jc (Table Alignment)
        String val = getVal(tblPr, null);
        if (val == null) return;

        // left and other values write nothing.
        if ("end".equals(val) || "right".equals(val)) {
            props.put("margin-left", "auto");
        } else if ("center".equals(val)) {
            props.put("margin-left", "auto");
            props.put("margin-right", "auto");
        }
    }

    private void parse_w_tblW(Element tblW, Map<String,String> props)
    {
        // tblW (Preferred Table Width)
        String width = parseLength(tblW, true);
        if (width != null && !"0".equals(width) && !"0pt".equals(width) && !"0%".equals(width)) {
            props.put("width", width);
        }
    }

    private void parse_w_tblPr_w_tblCellSpacing(Element element, Map<String,String> props)
    {
        // tblCellSpacing (Table Cell Spacing)
        String width = parseLength(element);
        if (width != null) props.put("border-spacing", width);
    }

    private void parse_w_tblInd(Element element, Map<String,String> props)
    {
        // tblInd (Table Indent from Leading Margin)
        String width = parseLength(element);
        
        // Don't override "margin-left" done by <w:tblPr/w:jc>.
        if (width != null && !"auto".equals(props.get("margin-left"))) {
            // If w:tblInd comes before w:jc, w:jc's "auto" overwrites this value anyway, so right
            // or center alignment wins in either order.
            props.put("margin-left", width);
        } 
    }

    private void parse_w_tblLook(Element tblLook, Map<String,String> props)
    {
        // tblLook (Table Style Conditional Formatting Settings)
        String val = getVal(tblLook, "0000"); // shortcut
        // The hex w:val sets only the bits present. For example, "04A0" is 0x400 + 0x80 + 0x20,
        // giving noVBand, firstColumn and firstRow. A non-hex value is skipped.
        if (val != null) {
            try {
                int intVal = Integer.parseInt(val, 16);

                if ((intVal & 0x0020) != 0) props.put("-ms-tblLook-firstRow", "true");
                if ((intVal & 0x0040) != 0) props.put("-ms-tblLook-lastRow", "true");
                if ((intVal & 0x0080) != 0) props.put("-ms-tblLook-firstColumn", "true");
                if ((intVal & 0x0100) != 0) props.put("-ms-tblLook-lastColumn", "true");
                if ((intVal & 0x0200) != 0) props.put("-ms-tblLook-noHBand", "true");
                if ((intVal & 0x0400) != 0) props.put("-ms-tblLook-noVBand", "true");
            }  catch (NumberFormatException e) {
                // nevermind, read next properties
            }
        }
 
        Name[] names = new Name[]{
            name_w_firstColumn,
            name_w_firstRow,
            name_w_lastColumn,
            name_w_lastRow,
            name_w_noHBand,
            name_w_noVBand,
        };

        // The attribute form writes true or false and overrides the bits. localPart yields keys
        // such as "-ms-tblLook-firstColumn", which match the temporary list.
        for (Name name : names) {
            String val1 = tblLook.getAttribute(name);
            if (val1 != null) {
                props.put("-ms-tblLook-" + name.localPart, 
                          parseBoolean(val1) ? "true" : "false");
            }
        }
    }

    private void parse_w_tblLayout(Element element, Map<String,String> props)
    {
        // tblLayout (Table Layout)
        String type = element.getAttribute(name_w_type);
        if (type == null) return;

        // Any type other than fixed becomes auto.
        props.put("table-layout", 
                  ("fixed".equals(type)) ? "fixed" : "auto");
    }

    private void parse_w_tblCellMar(Element tblCellMar, Map<String,String> props)
    {
        // Default Table Cell Margins
        for (Node child = tblCellMar.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) continue;

            Element child_ = (Element) child;

            Name name = child_.getName();
            String length = parseLength(child_);
            if (length == null) continue;

            String propName = null;

            // Kept as temporary -ms-tblCellMar-* properties, which are never written to CSS.
            if (name == name_w_left || name == name_w_start) {
                propName = "-ms-tblCellMar-left"; 
            } else if (name == name_w_right || name == name_w_end) { 
                propName = "-ms-tblCellMar-right"; 
            } else if (name == name_w_top) { 
                propName = "-ms-tblCellMar-top"; 
            } else if (name == name_w_bottom) { 
                propName = "-ms-tblCellMar-bottom"; 
            }
            if (propName != null) props.put(propName, length);
        }
    }

    private void parse_w_tblStyleColBandSize(Element element, Map<String,String> props)
    {
        // Number of Columns in Column Band
        int val = element.getIntAttribute(name_w_val, 1, Integer.MAX_VALUE, -1);
        // Sizes below 1 or unreadable values are dropped.
        if (val > 0) {
            props.put("-ms-tblStyleColBandSize", Integer.toString(val));
        }
    }

    private void parse_w_tblStyleRowBandSize(Element element, Map<String,String> props)
    {
        // Number of Rows in Row Band
        int val = element.getIntAttribute(name_w_val, 1, Integer.MAX_VALUE, -1);
        if (val > 0) {
            props.put("-ms-tblStyleRowBandSize", Integer.toString(val));
        }
    }

    private void parse_w_isLgl(Element element, Map<String,String> props)
    {
        // isLgl (Display All Levels Using Arabic Numerals)
        String val = getVal(element, "true");
        // val is never null here, because the default passed is "true".
        if (val != null) {
            props.put("-ms-isLgl", parseBoolean(val) ? "true" : "false");
        }
    }

    private void parse_w_lvlJc(Element element, Map<String,String> props)
    {
        // lvlJc (Justification)
        String val = getVal(element, null);
        if (val == null) {
            // A missing value means left; start and end map to left and right.
            val = "left";
        } else if ("start".equals(val)) {
            val = "left";
        } else if ("end".equals(val)) {
            val = "right";
        }

        props.put("-ms-lvlJc", val);
    }

    private void parse_w_lvl_pStyle(Element element, Map<String,String> props)
    {
        // pStyle (Paragraph Style's Associated Numbering Level)
        String val = getVal(element, null);
        if (val == null) return;

        // The pattern binds this only under w:lvl. It stores the mapped style name that
        // abstractNumForStyle compares against.
        props.put("-ms-lvl-pStyle", styleIdToName(val));
    }

    private void parse_w_lvlText(Element element, Map<String,String> props)
    {
        // lvlText (Numbering Level Text)
        String text = "";

        String val = element.getAttribute(name_w_null);
        // With w:null on, the text is "0". Otherwise a missing w:val gives an empty CSS string,
        // which still counts as text, so createNumbering keeps the level.
        if (val != null && parseBoolean(val)) {
            text = "0";
        } else {
            text = Util.toCSSString(getVal(element, ""));
        }

        props.put("-ms-lvlText", text);
    }

    private void parse_w_lvlPicBulletId(Element element, Map<String,String> props)
    {
        // lvlPicBulletId (Picture Numbering Symbol Definition Reference)
        String val = Util.checkIntAttribute(element, name_w_val);
        if (val != null) {
            // All picture bullets were collected before any level was parsed. An unknown ID adds
            // nothing.
            Element numPicBullet = imgBullets.get(val);
            if (numPicBullet != null) {
                String src = numPicBullet.getAttribute(Constants.SRC_ATTR);
                props.put("-ms-lvlPicBullet", Util.toCSSURL(src));
            }
        }
    }

    private void parse_w_lvlRestart(Element element, Map<String,String> props)
    {
        // lvlRestart (Restart Numbering Level Symbol)
        String val = Util.checkIntAttribute(element, name_w_val);
        if (val != null) props.put("-ms-lvlRestart", val);
    }
    
    private void parse_w_numFmt(Element element, Map<String,String> props)
    {
        // numFmt (Numbering Format)
        String val = getVal(element, null);
        if (val != null) props.put("-ms-numFmt", val);
    }

    private void parse_w_start(Element element, Map<String,String> props)
    {
        // start (Starting Value)
        String val = Util.checkIntAttribute(element, name_w_val);
        if (val != null) props.put("-ms-start", val);
    }

    private void parse_w_suff(Element element, Map<String,String> props)
    {
        // suff (Content Between Numbering Symbol and Paragraph Text)
        String val = getVal(element, null);
        if (val != null) props.put("-ms-suff", val);
    }

    //--------------------------------------------------------------------

    /**
     * Appends to <code>head</code> a <code>&lt;style&gt;</code> element
     * containing the default styles and all the referenced styles.
     */
    public void declareStyles(Element head)
    {
        // The element is appended to head first, and its text is attached at the end.
        Element styleElem = new Element(Constants.STYLE_ELEM);
        head.appendChild(styleElem);
        styleElem.putAttribute(Constants.TYPE_ATTR, "text/css");

        int len = referencedStyleNames.size();

        Style[] referencedStyles = new Style[len];

        if (len > 0) {
            int count = 0;

            // Names that were referenced but have no rule are left out and the array is trimmed.
            // The rest is sorted by Style's own ordering.
            for (String styleName : referencedStyleNames.keySet()) {
                Style style = styles.get(styleName);
                if (style != null) referencedStyles[count++] = style;
            }

            if (count != referencedStyles.length) {
                referencedStyles = ArrayUtil.trimToSize(referencedStyles, count);
            }

            if (count > 1) Arrays.sort(referencedStyles);
        }

        StringBuilder sb = new StringBuilder();
        
        for (Style defaultStyle : defaultStyles) {
            String name_ = defaultStyle.name;
            HashMap<String,String> props_ = defaultStyle.props;

            // The body rule gets the counter-reset list, computed from the referenced numberings
            // before the rule is printed.
            if ("body".equals(name_)) addCounterResets(referencedStyles, props_);

            // Default rules with no properties are skipped. Class rules below are printed even
            // when empty.
            if (props_.size() > 0) {
                sb.append("\n");
                sb.append(name_);
                sb.append(" {\n");
                toCSS(props_, '\n', sb);
                sb.append("\n}\n"); 
            }
        }

        for (Style style : referencedStyles) {
            String styleName = style.name;
            HashMap<String,String> props_ = style.props; 
            
            // A numbering prints up to three rules: ".pn-{name}" with its paragraph properties,
            // ".{name}" with its own properties, and ".{name}:before" with its marker run
            // properties. The last is printed only when there are marker properties.
            Numbering numbering = styleName.startsWith("n-") ? (Numbering) style : null; 
            if (numbering != null) {
                HashMap<String,String> paragraphProps = numbering.paragraphProps;
                
                sb.append("\n.p");
                sb.append(styleName);
                sb.append(" {\n");
                toCSS(paragraphProps, '\n', sb);
                sb.append("\n}\n");
            }

            sb.append("\n.");
            sb.append(styleName);
            sb.append(" {\n");
            toCSS(props_, '\n', sb);
            sb.append("\n}\n");

            if (numbering != null) {
                HashMap<String,String> propsBefore = numbering.propsBefore;
                
                if (propsBefore.size() > 0) {
                    sb.append("\n.");
                    sb.append(styleName);
                    sb.append(":before {\n");
                    toCSS(propsBefore, '\n', sb);
                    sb.append("\n}\n");

                    // When the marker floats, an :after block with clear: both is added after the
                    // paragraph content.
                    if (propsBefore.containsKey("float")) {
                        sb.append("\n.");
                        sb.append(styleName);
                        sb.append(":after {\n");
                        sb.append("    clear: both;\n");
                        sb.append("    content: \"\";\n");
                        sb.append("    display: block;\n");
                        sb.append("}\n");
                    }
                }
            }
        }

        styleElem.appendChild(new Text(sb.toString()));  
    }

    private void addCounterResets(Style[] styles_, HashMap<String,String> props_)
    {
        // Collects a start value for each counter of the referenced numberings and writes them all
        // as one counter-reset on body.
        HashMap<String,Integer> starts = new HashMap<>();

        // counters of the referenced numberings
        for (Style style_ : styles_) {
            if (!style_.name.startsWith("n-")) continue;

            Numbering numbering = (Numbering) style_;
            if (numbering.hasCounter()) {
                // Starts one below the first number, so w:start 1 gives 0.
                int start = numbering.getStart() - 1;
                
                // Is a deeper level of the same numbering referenced
                // before this one?
                boolean counterResetInherited = false;
                
                String styleName = numbering.name;

                // If a deeper level of the same w:num was referenced earlier, the start is raised
                // by one. Example: "n-4-1" at rank 0 and "n-4-0" at rank 3, with start 1, give 0 +
                // 1 = 1 for "n-4-0".
                int rank = referenceRank(styleName);
                if (rank >= 0) {
                    int sep = styleName.lastIndexOf('-');

                    if (sep >= 0) {
                        // prefix keeps the numId part, e.g. "n-4-", and deeper levels are tried up
                        // to 9.
                        String prefix = styleName.substring(0, sep + 1);

                        for (int i = numbering.getLevel() + 1; i <= 9; ++i) {
                            int j = referenceRank(prefix + Integer.toString(i));
                            if (j >= 0 && j < rank) {
                                counterResetInherited = true;
                                break;
                            }
                        }
                    }
                }

                if (counterResetInherited) ++start;
        
                starts.put(numbering.name, start);
            }
        }

        // counters of the upper levels of the referenced numberings
        for (Style style_ : styles_) {
            if (!style_.name.startsWith("n-")) continue;

            Numbering numbering = (Numbering) style_;

            // Upper levels of each referenced numbering that are not listed yet are added with
            // their unreduced start.
            for (int i = numbering.getLevel() - 1; i >= 0; --i) {
                Numbering baseNumbering = numbering.getNumbering(styles, i);

                if (baseNumbering != null && baseNumbering.hasCounter() 
                    && !starts.containsKey(baseNumbering.name)) {

                    int start = baseNumbering.getStart();
                    starts.put(baseNumbering.name, start);
                }
            }
        }

        int len = starts.size();
        if (len > 0) {
            String[] temp = new String[len];
            int i = 0;
            for (Map.Entry<String,Integer> entry : starts.entrySet()) {
                temp[i++] = entry.getKey() + " " + entry.getValue().toString();
            }
            // The pairs are sorted as strings and joined with spaces, e.g. "n-4-0 1 n-4-1 0".
            if (i > 1) Arrays.sort(temp);

            props_.put("counter-reset", StringUtil.join(' ', temp));
        }
    }

    // Rank of the first reference to the style; -1 if not referenced.
    private int referenceRank(String styleName)
    {
        Integer ordinal = referencedStyleNames.get(styleName);
        return ordinal == null ? -1 : ordinal.intValue();
    }

    public static String toCSS(
        Map<String,String> props, char separator)
    {
        StringBuilder sb = new StringBuilder();
        toCSS(props, separator, sb);
        return sb.toString();
    }
         
    public static void toCSS(
        Map<String,String> props, char separator, StringBuilder out)
    {
        // Temporary properties and an -ms-outlineLvl of 9 are left out. The rest is sorted as
        // "name: value" strings, so the output order does not depend on HashMap order.
        int len = props.size();
        if (len == 0) return;
        String[] entries = new String[len];

        int count = 0;
        StringBuilder sb = null;

        for (Map.Entry<String,String> entry : props.entrySet()) {
            String name = entry.getKey();
            if (TEMP_PROP_NAMES.contains(name)) continue;

            String value = entry.getValue();
            if ("-ms-outlineLvl".equals(name) && "9".equals(value)) {
                continue;
            }

            if (sb == null) {
                sb = new StringBuilder();
            } else {
                sb.setLength(0);
            }

            sb.append(name);
            sb.append(": ");
            sb.append(value);
            entries[count++] = sb.toString();
        }

        if (count == 0) return;

        if (count != entries.length) {
            entries = ArrayUtil.trimToSize(entries, count);
        }
        if (count > 1) Arrays.sort(entries);

        // A newline separator also indents each declaration by four spaces. Example: color red and
        // font-size 12pt give "    color: red;\n    font-size: 12pt;", while a ' ' separator gives
        // "color: red; font-size: 12pt;".
        boolean indent = (separator == '\n');

        for (int i = 0; i < count; ++i) {
            if (i > 0) out.append(separator);
            if (indent) out.append("    ");
            out.append(entries[i]);
            out.append(';');
        }
    }

    public void setDefaultLang(Element element)
    {
        String lang = null;
        // The language comes from the body rule, which w:rPrDefault fills. Nothing is set when
        // that rule has none.
        Style defaultStyle = defaultStyles.get(0); // body
        if (defaultStyle != null) {
            lang = defaultStyle.get("-ms-lang");
        }
        if (lang != null) {
            element.putAttribute(Name.LANG, LocaleUtil.normalizeLang(lang));
        }
    }

    public String getLang(Element element)
    {
        String lang = null;
        
        // Only run properties have their own w:lang read. Otherwise, or when that gives nothing,
        // the language of the referenced paragraph or character style is used, as flattened at
        // construction.
        Name name = element.getName();
        if (name == name_w_rPr) {
            lang = getLangVal(element, name_w_lang, null);
        }
        if (lang == null) {
            Style style = null;

            if (name == name_w_pPr) {
                String val = getVal(element, name_w_pStyle, null);
                if (val != null) style = getStyle("p", styleIdToName(val), null);
            } else {
                String val = getVal(element, name_w_rStyle, null);
                if (val != null) style = getStyle("c", styleIdToName(val), null);
            }
            if (style != null) {
                lang = style.get("-ms-lang");
            }
        }

        // null stays null; any other value is normalized.
        return (lang == null) ? null : LocaleUtil.normalizeLang(lang);
    }
}
