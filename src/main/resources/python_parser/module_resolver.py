"""Finds the file of an imported Python module: relative imports from the importing file,
installed libraries from the site-packages map (top module name -> its folder or file), the
rest from the application folder and the importing file's folder."""
import os


class ModuleResolver:
    def __init__(self, app_dir=None, site_packages=None):
        self.app_dir = os.path.abspath(app_dir) if app_dir else None
        self.site_packages = {k: os.path.abspath(v) for k, v in (site_packages or {}).items() if v}

    @staticmethod
    def _module_file(base, parts):
        path = os.path.join(base, *parts) if parts else base
        if parts and os.path.isfile(path + ".py"):
            return path + ".py"
        if os.path.isfile(os.path.join(path, "__init__.py")):
            return os.path.join(path, "__init__.py")
        return None

    def resolve(self, module, from_file, level=0):
        parts = module.split(".") if module else []
        if level > 0:
            base = os.path.dirname(os.path.abspath(from_file))
            for _ in range(level - 1):
                base = os.path.dirname(base)
            return self._module_file(base, parts)
        if not parts:
            return None
        library = self.site_packages.get(parts[0])
        if library:
            if os.path.isfile(library):
                return library if len(parts) == 1 else None
            return self._module_file(library, parts[1:])
        for base in (os.path.dirname(os.path.abspath(from_file)), self.app_dir):
            if base:
                found = self._module_file(base, parts)
                if found:
                    return found
        return None

    def library_of(self, path):
        """(library name, path shown in graphs) of a file of an installed library, else None."""
        path = os.path.abspath(path)
        for library in self.site_packages.values():
            if path == library or path.startswith(library + os.sep):
                root = os.path.dirname(library)
                return os.path.basename(library), os.path.relpath(path, root).replace(os.sep, "/")
        return None
