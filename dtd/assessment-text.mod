<!--
  Text markup shared by the assessment DTDs: the content of bodies, choices, feedback, hints and
  content blocks. A MathML DTD declares %math.content; (assessment-mathml.mod) before this one.
-->
<!ENTITY % math.content "">
<!ENTITY % i18n "dir CDATA #IMPLIED xml:lang CDATA #IMPLIED">
<!ENTITY % inline "#PCDATA | em | strong | b | i | u | sub | sup | br | img | a | code
                   | input_ref | choice_ref %math.content;">
<!ENTITY % flow "%inline; | p | ul | ol | table | pre">

<!ELEMENT input_ref EMPTY>
<!ATTLIST input_ref input CDATA #REQUIRED>
<!ELEMENT choice_ref EMPTY>
<!ATTLIST choice_ref input CDATA #REQUIRED choice CDATA #REQUIRED>

<!-- Text markup -->
<!ELEMENT p (%inline;)*>
<!ATTLIST p %i18n;>
<!ELEMENT em (%inline;)*>
<!ELEMENT strong (%inline;)*>
<!ELEMENT b (%inline;)*>
<!ELEMENT i (%inline;)*>
<!ELEMENT u (%inline;)*>
<!ELEMENT sub (%inline;)*>
<!ELEMENT sup (%inline;)*>
<!ELEMENT code (#PCDATA)>
<!ELEMENT pre (#PCDATA)>
<!ELEMENT br EMPTY>
<!ELEMENT img EMPTY>
<!ATTLIST img src CDATA #REQUIRED alt CDATA #IMPLIED height CDATA #IMPLIED width CDATA #IMPLIED>
<!ELEMENT a (%inline;)*>
<!ATTLIST a href CDATA #REQUIRED>
<!ELEMENT ul (li)*>
<!ELEMENT ol (li)*>
<!ELEMENT li (%flow;)*>
<!ELEMENT table (tr)*>
<!ELEMENT tr (th | td)*>
<!ELEMENT th (%flow;)*>
<!ELEMENT td (%flow;)*>
