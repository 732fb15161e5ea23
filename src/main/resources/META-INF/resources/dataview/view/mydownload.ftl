<#-- My downloads (DataViewController /dataview/myDownload): the data files the user may download
     (getFileInfo4Download), each fetched with /dataview/doDownload. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="我的下载">
<@admin.script/>
<h3>我的下载</h3>
<ul id="files"></ul>
<script>
post('/dataview/getFileInfo4Download').then(function (list) {
  (list || []).forEach(function (f) {
    var a = document.createElement('a');
    a.href = contextPath + '/dataview/doDownload?' + new URLSearchParams({id: f.ID || f.id, name: f.FILENAME || f.fileName, type: f.TYPE || f.type});
    a.textContent = f.FILENAME || f.fileName;
    var li = document.createElement('li'); li.appendChild(a); document.getElementById('files').appendChild(li);
  });
});
</script>
</@layout.page>
