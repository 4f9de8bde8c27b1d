// Sample post-import script. Name it in an import option set (Scripts/PostImportScript0) to run it
// once after the import ends. The function postImport is called with the destination domain and a
// map of parameters; it returns true when it succeeded.
function postImport(domain, params)
{
	print("Post-import script: import into domain " + domain.get_Name() + " finished");
	return true;
}
