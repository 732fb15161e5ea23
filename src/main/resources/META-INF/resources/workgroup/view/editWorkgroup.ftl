<#-- Edit a workgroup (WorkgroupController /workgroup/edit), a fragment for a page's dialog: the fields that /workgroup/updateWorkgroups takes. -->
<form class="workgroup-form">
<input type="hidden" name="id">
<label>名称 <input name="name"></label>
<label>编码 <input name="workgroupCode"></label>
<label>排序 <input name="sort" size="3"></label>
<label>描述 <input name="describe"></label>
</form>
