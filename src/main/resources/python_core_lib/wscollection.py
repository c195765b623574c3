# The model the Python type analysis gives to the *args and **kwargs collections of a call: the
# types of the values passed through them are mapped to its items.
class WSCollection(object):
    items = None

    def __init__(self, items=None):
        self.items = items

    def __iter__(self):
        return self.items

    def __getitem__(self, key):
        return self.items
