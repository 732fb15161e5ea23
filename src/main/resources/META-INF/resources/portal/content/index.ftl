<#-- Portal content page (OutlookController): the page given as ?url=... (a published resource) in a frame. -->
<#import "/common/layout.ftl" as layout>
<#assign text = i18ndict?eval_json.portal>
<@layout.page title=text.title>
<iframe id="content" style="width:100%;height:95vh;border:0"></iframe>
<script>
var url = new URLSearchParams(location.search).get('url');
if (url) { document.getElementById('content').src = contextPath + url; }
</script>
</@layout.page>
