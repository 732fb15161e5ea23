<#--
  Base layout of the platform's pages:
    <#import "/common/layout.ftl" as layout>
    <@layout.page title="...">body</@layout.page>
  It writes the page head: UTF-8, the title, and for the page's scripts the context path and the
  page's i18n dictionary (the controller's "i18ndict" JSON, {bundle: {key: text}}).
-->
<#macro page title>
<!DOCTYPE html>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>${title}</title>
<script>
var contextPath = '${springMacroRequestContext.contextPath}';
var i18ndict = ${i18ndict!'{}'};
</script>
</head>
<body>
<#nested>
</body>
</html>
</#macro>
