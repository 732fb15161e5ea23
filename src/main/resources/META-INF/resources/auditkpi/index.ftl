<#-- Audit KPIs (AuditKpiController): today's and all logins, the users who logged in today and the
     users online, from /auditKPIAction/loadData. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.i18ndict.auditkpi>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<p>${text.dayvisit}: <b id="dayvisit"></b> &nbsp; ${text.allvisit}: <b id="allvisit"></b></p>
<h4>${text.dayusers}</h4>
<table id="dayusers"><thead><tr><th></th><th>${text.code}</th><th>${text.name}</th><th>${text.deptname}</th></tr></thead><tbody></tbody></table>
<h4>${text.onlineusers}</h4>
<table id="onlineusers"><thead><tr><th></th><th>${text.code}</th><th>${text.name}</th><th>${text.deptname}</th></tr></thead><tbody></tbody></table>
<script>
post('/auditKPIAction/loadData', {}).then(function (kpi) {
  document.getElementById('dayvisit').textContent = kpi.audit_dayvisit;
  document.getElementById('allvisit').textContent = kpi.audit_allvisit;
  table('dayusers', kpi.audit_dayusers, ['code', 'name', 'deptname']);
  table('onlineusers', kpi.audit_onlineusers, ['code', 'name', 'deptname']);
});
</script>
</@layout.page>
