<#-- Portal home page (OutlookController): the user's home page resource, if one is set, in a frame. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.portal>
<@layout.page title=text.title>
<@admin.script/>
<p id="none" hidden>未设置主页</p>
<iframe id="content" style="width:100%;height:95vh;border:0"></iframe>
<script>
post('/outLook/queryFolderByUserid').then(function (r) {
  var page = r.homepage && r.homepage.page;
  if (page) { document.getElementById('content').src = contextPath + page.name; }
  else { document.getElementById('none').hidden = false; }
});
</script>
</@layout.page>
