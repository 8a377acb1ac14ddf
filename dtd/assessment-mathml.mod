<!--
  The MathML elements allowed in the text of the assessment MathML DTDs (presentation markup).
-->
<!ENTITY % math.content "| math">
<!ENTITY % mml "mi | mn | mo | mtext | mspace | mrow | mfrac | msqrt | mroot | msup | msub
                | msubsup | munder | mover | munderover | mfenced | mtable | mtr | mtd">
<!ENTITY % mml.attributes "mathvariant CDATA #IMPLIED xmlns CDATA #FIXED
                           'http://www.w3.org/1998/Math/MathML'">
<!ELEMENT math (%mml;)*>
<!ATTLIST math %mml.attributes; display CDATA #IMPLIED>
<!ELEMENT mi (#PCDATA)>
<!ATTLIST mi %mml.attributes;>
<!ELEMENT mn (#PCDATA)>
<!ATTLIST mn %mml.attributes;>
<!ELEMENT mo (#PCDATA)>
<!ATTLIST mo %mml.attributes;>
<!ELEMENT mtext (#PCDATA)>
<!ATTLIST mtext %mml.attributes;>
<!ELEMENT mspace EMPTY>
<!ATTLIST mspace %mml.attributes; width CDATA #IMPLIED>
<!ELEMENT mrow (%mml;)*>
<!ATTLIST mrow %mml.attributes;>
<!ELEMENT mfrac (%mml;)*>
<!ATTLIST mfrac %mml.attributes;>
<!ELEMENT msqrt (%mml;)*>
<!ATTLIST msqrt %mml.attributes;>
<!ELEMENT mroot (%mml;)*>
<!ATTLIST mroot %mml.attributes;>
<!ELEMENT msup (%mml;)*>
<!ATTLIST msup %mml.attributes;>
<!ELEMENT msub (%mml;)*>
<!ATTLIST msub %mml.attributes;>
<!ELEMENT msubsup (%mml;)*>
<!ATTLIST msubsup %mml.attributes;>
<!ELEMENT munder (%mml;)*>
<!ATTLIST munder %mml.attributes;>
<!ELEMENT mover (%mml;)*>
<!ATTLIST mover %mml.attributes;>
<!ELEMENT munderover (%mml;)*>
<!ATTLIST munderover %mml.attributes;>
<!ELEMENT mfenced (%mml;)*>
<!ATTLIST mfenced %mml.attributes; open CDATA #IMPLIED close CDATA #IMPLIED>
<!ELEMENT mtable (mtr)*>
<!ATTLIST mtable %mml.attributes;>
<!ELEMENT mtr (mtd)*>
<!ATTLIST mtr %mml.attributes;>
<!ELEMENT mtd (%mml;)*>
<!ATTLIST mtd %mml.attributes;>
