<#-- Approve data downloads (DataViewController /dataview/downloadApprove): the download requests waiting for approval
     (getApproveGridData) are allowed or refused (saveApproveInfo: allowsId, disAllows, comma-separated ids). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="下载审批">
<@admin.script/>
<h3>下载审批</h3>
<table id="files"><thead><tr><th></th><th>文件</th><th>申请人</th><th>工程</th><th>主题</th><th>申请时间</th></tr></thead><tbody></tbody></table>
<button id="allow">同意</button> <button id="refuse">拒绝</button>
<script>
function load() {
  post('/dataview/getApproveGridData', {page: '1', rows: '50'}).then(function (g) {
    table('files', g.rows, ['FILENAME', 'USERNAME', 'PROJECTNAME', 'THEMENAME', 'APPLYTIME'], 'ID');
  });
}
document.getElementById('allow').onclick = function () { post('/dataview/saveApproveInfo', {allowsId: checked('files').join(','), disAllows: ''}).then(load); };
document.getElementById('refuse').onclick = function () { post('/dataview/saveApproveInfo', {allowsId: '', disAllows: checked('files').join(',')}).then(load); };
load();
</script>
</@layout.page>
