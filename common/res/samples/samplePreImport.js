// Sample pre-import script. Name it in an import option set (Scripts/PreImportScript0) to run it
// once before the import starts. The function preImport is called with the destination domain and
// a map of parameters; returning anything but true stops the import.
function preImport(domain, params)
{
	print("Pre-import script: importing into domain " + domain.get_Name());
	return true;
}
