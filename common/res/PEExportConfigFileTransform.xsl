<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies an exported workflow configuration file unchanged, except that its root element gets
     the connection point, isolated region and object store it was exported from as the attributes
     sourceCP, sourceIR and sourceOS (replacing any earlier values). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8"/>
	<xsl:param name="sourceCP"/>
	<xsl:param name="sourceIR"/>
	<xsl:param name="sourceOS"/>

	<xsl:template match="/*">
		<xsl:copy>
			<xsl:copy-of select="@*"/>
			<xsl:attribute name="sourceCP"><xsl:value-of select="$sourceCP"/></xsl:attribute>
			<xsl:attribute name="sourceIR"><xsl:value-of select="$sourceIR"/></xsl:attribute>
			<xsl:attribute name="sourceOS"><xsl:value-of select="$sourceOS"/></xsl:attribute>
			<xsl:apply-templates select="node()"/>
		</xsl:copy>
	</xsl:template>

	<xsl:template match="@* | node()">
		<xsl:copy>
			<xsl:apply-templates select="@* | node()"/>
		</xsl:copy>
	</xsl:template>
</xsl:stylesheet>
