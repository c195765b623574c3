"""Exports the imports of a Python application and of the libraries it reaches as DOT graphs,
one graph file per module, into the export folder:
    "main.py" -> "mylib/core.py (mylib)";
(the graph of module main.py of the application folder app is app.main.dot). Application modules are named by their path in the application folder, library modules by
their path beside the library's folder, followed by the library's name in parentheses. The
module map (application folder, site packages, modules found) goes to data/imports.json beside
the export folder.

usage: exporter.py -d <application folder> -e <export folder> -s <site_packages.json>
Exit code 2: an application file has a syntax error (nothing is exported); 3: a library file has
one (the rest is exported)."""
import argparse
import ast
import json
import os
import sys

from module_resolver import ModuleResolver

SKIPPED_DIRS = {"venv", ".venv", "__pycache__", "site-packages", ".git", "node_modules"}


def imported_modules(tree):
    """(module, level, names) of each import of the module."""
    for node in ast.walk(tree):
        if isinstance(node, ast.Import):
            for alias in node.names:
                yield alias.name, 0, []
        elif isinstance(node, ast.ImportFrom):
            yield node.module or "", node.level, [a.name for a in node.names if a.name != "*"]


class Exporter:
    def __init__(self, app_dir, site_packages):
        self.app_dir = os.path.abspath(app_dir)
        self.resolver = ModuleResolver(self.app_dir, site_packages)
        self.modules = {}

    def label(self, path):
        library = self.resolver.library_of(path)
        if library:
            return "%s (%s)" % (library[1], library[0])
        return os.path.relpath(path, self.app_dir).replace(os.sep, "/")

    def graph_name(self, path):
        """Library modules by their path beside the library, application modules by their path
        in the application folder, after the folder's name."""
        library = self.resolver.library_of(path)
        if library:
            name = library[1]
        else:
            name = os.path.basename(self.app_dir) + "/" + os.path.relpath(path, self.app_dir).replace(os.sep, "/")
        return name[:-3].replace("/", ".") if name.endswith(".py") else name.replace("/", ".")

    def application_files(self):
        libraries = set(self.resolver.site_packages.values())
        for root, dirs, files in os.walk(self.app_dir):
            dirs[:] = sorted(d for d in dirs if d not in SKIPPED_DIRS and os.path.join(root, d) not in libraries)
            for name in sorted(files):
                path = os.path.join(root, name)
                if name.endswith(".py") and path not in libraries:
                    yield path

    def imports_of(self, path, tree):
        found = []
        for module, level, names in imported_modules(tree):
            target = self.resolver.resolve(module, path, level)
            submodules = [self.resolver.resolve(module + "." + n if module else n, path, level) for n in names]
            for resolved, name in [(target, module)] + list(zip(submodules, names)):
                if resolved and resolved != os.path.abspath(path):
                    found.append(resolved)
                    self.modules[(module + "." + name) if name != module and module else name] = resolved
        return found

    def export(self, out_dir):
        os.makedirs(out_dir, exist_ok=True)
        pending = list(self.application_files())
        application = set(pending)
        done, library_errors = set(), []
        while pending:
            path = os.path.abspath(pending.pop(0))
            if path in done:
                continue
            done.add(path)
            try:
                with open(path, "rb") as f:
                    tree = ast.parse(f.read(), filename=path)
            except (SyntaxError, ValueError) as e:
                if path in application:
                    print("SyntaxError in application file %s: %s" % (path, e), file=sys.stderr)
                    sys.exit(2)
                library_errors.append("SyntaxError in library file %s: %s" % (path, e))
                continue
            targets = self.imports_of(path, tree)
            with open(os.path.join(out_dir, self.graph_name(path) + ".dot"), "w", encoding="utf-8") as dot:
                dot.write('digraph "%s" {\n' % self.graph_name(path))
                for target in dict.fromkeys(targets):
                    dot.write('   "%s" -> "%s";\n' % (self.label(path), self.label(target)))
                dot.write("}\n")
            pending.extend(t for t in targets if t not in done)
        data_dir = os.path.join(os.path.dirname(os.path.abspath(out_dir)), "data")
        os.makedirs(data_dir, exist_ok=True)
        with open(os.path.join(data_dir, "imports.json"), "w", encoding="utf-8") as f:
            json.dump({"app_dir": self.app_dir, "site_packages": self.resolver.site_packages,
                       "modules": self.modules}, f, indent=1)
        for error in library_errors:
            print(error, file=sys.stderr)
        return 3 if library_errors else 0


def main(argv):
    parser = argparse.ArgumentParser()
    parser.add_argument("-d", required=True)
    parser.add_argument("-e", required=True)
    parser.add_argument("-s", required=True)
    args = parser.parse_args(argv)
    site_packages = {}
    if os.path.isfile(args.s):
        with open(args.s, encoding="utf-8") as f:
            site_packages = json.load(f)
    return Exporter(args.d, site_packages).export(args.e)


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
