<#-- New workgroup (WorkgroupController /workgroup/add), a fragment for a page's dialog: the fields that /workgroup/saveWorkgroup takes. -->
<form class="workgroup-form">
<label>名称 <input name="name"></label>
<label>编码 <input name="workgroupCode"></label>
<label>排序 <input name="sort" value="1" size="3"></label>
<label>描述 <input name="describe"></label>
<input type="hidden" name="deptId"><input type="hidden" name="deptName">
</form>
