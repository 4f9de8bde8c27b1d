<?xml version="1.0" encoding="UTF-8"?>
<?xml-stylesheet type="text/xsl" href="#ChangeImpactReport"?>
<!DOCTYPE doc [
<!ATTLIST xsl:stylesheet id ID #REQUIRED>
]>
<!-- Start of a report file: the program appends the report and the closing doc tag.
     A browser shows the report through the stylesheet embedded below. -->
<doc>
<xsl:stylesheet version="1.0" id="ChangeImpactReport" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<!-- Shows an analysis report (ImportValidationStatus) or a passed assets report
	     (ImportValidationPassedAssets) held under the doc root as HTML. -->
	<xsl:output method="html" encoding="UTF-8"/>

	<xsl:template match="/">
		<html>
			<head>
				<title><xsl:apply-templates select="doc/ImportValidationStatus | doc/ImportValidationPassedAssets" mode="title"/></title>
				<style type="text/css">
					body { font-family: sans-serif; font-size: 10pt; }
					table { border-collapse: collapse; margin-bottom: 1em; }
					th, td { border: 1px solid #bbb; padding: 2px 6px; text-align: left; vertical-align: top; }
					th { background-color: #e8e8e8; }
					.Passed { color: #060; }
					.Warning, .Warnings { color: #a60; }
					.Failed { color: #c00; }
				</style>
			</head>
			<body>
				<xsl:apply-templates select="doc/ImportValidationStatus | doc/ImportValidationPassedAssets"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="ImportValidationStatus" mode="title">Analysis Report</xsl:template>
	<xsl:template match="ImportValidationPassedAssets" mode="title">Passed Assets Report</xsl:template>

	<xsl:template match="ImportValidationStatus | ImportValidationPassedAssets">
		<h1><xsl:apply-templates select="." mode="title"/></h1>
		<table>
			<tr><th>Run</th><td><xsl:value-of select="@runDateTime"/></td></tr>
			<tr><th>Deployment tree</th><td><xsl:value-of select="@deploymentTreeLocation"/></td></tr>
			<tr><th>Environment</th><td><xsl:value-of select="@environment"/></td></tr>
			<tr><th>Deploy data set</th><td><xsl:value-of select="@deployDataSetFile"/></td></tr>
			<tr><th>Update option</th><td><xsl:value-of select="@importUpdateOption"/></td></tr>
			<xsl:for-each select="Status">
				<tr><th>Status</th><td class="{.}"><xsl:value-of select="."/>
					<xsl:if test="@failureLimitReached = 'true'"> (failure limit reached)</xsl:if></td></tr>
			</xsl:for-each>
			<xsl:for-each select="NumberOfObjects"><tr><th>Objects</th><td><xsl:value-of select="."/></td></tr></xsl:for-each>
			<xsl:for-each select="NumberOfFailures"><tr><th>Failures</th><td><xsl:value-of select="."/></td></tr></xsl:for-each>
			<xsl:for-each select="NumberOfWarnings"><tr><th>Warnings</th><td><xsl:value-of select="."/></td></tr></xsl:for-each>
			<xsl:for-each select="NumberOfObjectCreates"><tr><th>Creates</th><td><xsl:value-of select="."/></td></tr></xsl:for-each>
			<xsl:for-each select="NumberOfObjectUpdates"><tr><th>Updates</th><td><xsl:value-of select="."/></td></tr></xsl:for-each>
			<xsl:for-each select="NumberOfObjectSkips"><tr><th>Skips</th><td><xsl:value-of select="."/></td></tr></xsl:for-each>
			<xsl:for-each select="TotalEstimatedSize"><tr><th>Estimated size (KB)</th><td><xsl:value-of select="."/></td></tr></xsl:for-each>
		</table>
		<xsl:if test="@linkedReportFileName">
			<p>Linked report: <a><xsl:attribute name="href"><xsl:call-template name="fileName">
				<xsl:with-param name="path" select="@linkedReportFileName"/></xsl:call-template></xsl:attribute>
				<xsl:value-of select="@linkedReportFileName"/></a></p>
		</xsl:if>
		<xsl:if test="self::ImportValidationPassedAssets and @mainReportFile">
			<p>Main report: <a><xsl:attribute name="href">../<xsl:call-template name="fileName">
				<xsl:with-param name="path" select="@mainReportFile"/></xsl:call-template></xsl:attribute>
				<xsl:value-of select="@mainReportFile"/></a></p>
		</xsl:if>
		<xsl:if test="self::ImportValidationStatus and @passedAssetsDirectoryName">
			<p>Passed assets: <a href="{@passedAssetsDirectoryName}/"><xsl:value-of select="@passedAssetsDirectory"/></a>
				<xsl:call-template name="passedFiles">
					<xsl:with-param name="i" select="1"/>
				</xsl:call-template>
			</p>
		</xsl:if>
		<xsl:apply-templates select="StatisticsByClass | EstimatedSizeInfoByDataType"/>
		<xsl:if test="Object">
			<xsl:variable name="ce" select="boolean(Object/ImportType)"/>
			<h2>Objects</h2>
			<table>
				<tr><th>Name</th><th>Class</th><th>ID</th>
					<xsl:if test="$ce"><th>Import type</th><th>Estimated size (KB)</th></xsl:if>
					<th>Status</th><th>Messages</th></tr>
				<xsl:for-each select="Object">
					<tr>
						<td><xsl:value-of select="Name"/></td>
						<td><xsl:value-of select="ClassName"/></td>
						<td><xsl:value-of select="ID"/></td>
						<xsl:if test="$ce">
							<td><xsl:value-of select="ImportType"/></td>
							<td><xsl:value-of select="EstimatedSize"/></td>
						</xsl:if>
						<td class="{ValidationStatus}"><xsl:value-of select="ValidationStatus"/></td>
						<td>
							<xsl:for-each select="ErrorMessage"><div class="Failed"><xsl:value-of select="."/></div></xsl:for-each>
							<xsl:for-each select="WarningMessage"><div class="Warning"><xsl:value-of select="."/></div></xsl:for-each>
						</td>
					</tr>
				</xsl:for-each>
			</table>
		</xsl:if>
	</xsl:template>

	<!-- The passed assets files 1 to @passedAssetsFileNameOrdinal, in the passed assets folder. -->
	<xsl:template name="passedFiles">
		<xsl:param name="i"/>
		<xsl:if test="$i &lt;= @passedAssetsFileNameOrdinal">
			<xsl:variable name="file" select="concat(@basePassedAssetsFileName, format-number($i, '0000'), '.xml')"/>
			<br/><a href="{@passedAssetsDirectoryName}/{$file}"><xsl:value-of select="$file"/></a>
			<xsl:call-template name="passedFiles">
				<xsl:with-param name="i" select="$i + 1"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>

	<!-- The last part of a path with / or \ separators. -->
	<xsl:template name="fileName">
		<xsl:param name="path"/>
		<xsl:variable name="p" select="translate($path, '\', '/')"/>
		<xsl:choose>
			<xsl:when test="contains($p, '/')">
				<xsl:call-template name="fileName">
					<xsl:with-param name="path" select="substring-after($p, '/')"/>
				</xsl:call-template>
			</xsl:when>
			<xsl:otherwise><xsl:value-of select="$p"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="StatisticsByClass">
		<xsl:variable name="ce" select="boolean(Class/EstimatedSize)"/>
		<h2>Statistics by class</h2>
		<table>
			<tr><th>Class</th><th>Count</th><th>Creates</th><th>Updates</th><th>Skips</th>
				<xsl:if test="$ce"><th>Estimated size (KB)</th></xsl:if></tr>
			<xsl:for-each select="Class">
				<tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="Count"/></td>
					<td><xsl:value-of select="NumberOfObjectCreates"/></td><td><xsl:value-of select="NumberOfObjectUpdates"/></td>
					<td><xsl:value-of select="NumberOfObjectSkips"/></td>
					<xsl:if test="$ce"><td><xsl:value-of select="EstimatedSize"/></td></xsl:if></tr>
			</xsl:for-each>
		</table>
	</xsl:template>

	<xsl:template match="EstimatedSizeInfoByDataType">
		<xsl:if test="DataType">
			<h2>Estimated size by data type</h2>
			<table>
				<tr><th>Data type</th><th>Occurrences</th><th>Estimated size (bytes)</th></tr>
				<xsl:for-each select="DataType">
					<tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="NumberOfOccurrences"/></td>
						<td><xsl:value-of select="EstimatedSize"/></td></tr>
				</xsl:for-each>
			</table>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
