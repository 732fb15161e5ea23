<#-- Achievements from the designer (AchievementManageController /achieve/indexDesign?themeId=): the publishing
     panel of /achieve/achieve.ftl for the visual analysis being designed. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#import "/achieve/achieve.ftl" as achieve>
<@layout.page title=i18ndict?eval_json.achieve.title>
<@admin.script/>
<h3>${i18ndict?eval_json.achieve.title}</h3>
<@achieve.panel/>
<script>
showTheme(new URLSearchParams(location.search).get('themeId'));
</script>
</@layout.page>
