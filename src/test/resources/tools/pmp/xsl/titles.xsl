<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="data"/>
  <xsl:param name="title"/>
  <xsl:template match="/">
    <titles name="{$title}">
      <xsl:for-each select="document($data)//column[@name='DESCRIPTION']">
        <title><xsl:value-of select="value"/></title>
      </xsl:for-each>
    </titles>
  </xsl:template>
</xsl:stylesheet>
